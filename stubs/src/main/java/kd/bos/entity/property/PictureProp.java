// Stand-in for the host's PictureProp: a picture field holding the path of an image in the file service.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name, "picture");
    }
}
