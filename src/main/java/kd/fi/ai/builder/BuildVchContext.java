/*
 * Holds one reporter, created with the context, that collects reports for the whole build.
 */
package kd.fi.ai.builder;

/**
 * 生成凭证的上下文
 */
public class BuildVchContext {
    private final BuildVchReporter reporter = new BuildVchReporter();

    public BuildVchReporter getReporter() {
        return reporter;
    }
}
