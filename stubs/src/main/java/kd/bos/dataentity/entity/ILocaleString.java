// Stand-in for the host's ILocaleString: a text with one value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getDefaultItem();

    String getLocaleValue();
}
