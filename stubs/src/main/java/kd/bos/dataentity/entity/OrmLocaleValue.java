// Stand-in for the host's multi-language field value of a loaded object.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	private static final long serialVersionUID = 1L;
}
