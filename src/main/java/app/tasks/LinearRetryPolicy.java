package app.tasks;

public final class LinearRetryPolicy extends androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy {
    // Retry delay grows by 500 ms per attempt, capped at 3 s.
    @Override // DefaultLoadErrorHandlingPolicy
    public final long getRetryDelayMsFor(androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo info) {
        long attempts = info.errorCount;
        // For example, errorCount = 3 gives 1500 ms, and from errorCount = 6 on, 3000 ms.
        return Math.min(attempts * 500, 3000L);
    }

    public LinearRetryPolicy(int retries) {
        super(retries);
    }
}
