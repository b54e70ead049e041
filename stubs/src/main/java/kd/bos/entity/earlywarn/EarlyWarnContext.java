// Stand-in for the host's EarlyWarnContext: the warning scheme being run.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
}
