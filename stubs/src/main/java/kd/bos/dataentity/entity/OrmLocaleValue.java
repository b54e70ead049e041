// Stand-in for the host's OrmLocaleValue: the stored value of a multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
