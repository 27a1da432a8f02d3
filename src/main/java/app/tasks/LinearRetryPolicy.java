package app.tasks;

public final class LinearRetryPolicy extends B.j_2 {
    // Retry delay grows by 500 ms per attempt, capped at 3 s.
    @Override // B.j_2
    public final long c(B.m_2 info) {
        long attempts = info.h;
        // For example, h = 3 gives 1500 ms, and from h = 6 on, 3000 ms.
        return Math.min(attempts * 500, 3000L);
    }

    public LinearRetryPolicy(int retries) {
        super(retries);
    }
}
