// Stand-in for the host's BasedataEntityType: the type of a base-data entity (every entity here).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, JSONObject metadata) {
        super(name, metadata);
    }
}
