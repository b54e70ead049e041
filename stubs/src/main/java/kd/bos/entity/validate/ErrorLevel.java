// Stand-in for the host's ErrorLevel: how serious a validation or operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
