// Stand-in for the host class net.minecraft.util.ProblemReporter.
package net.minecraft.util;

/** Where save/load problems would be reported; the stand-in only has the reporter that drops them. */
public final class ProblemReporter {
    public static final ProblemReporter DISCARDING = new ProblemReporter();

    private ProblemReporter() {
    }
}
