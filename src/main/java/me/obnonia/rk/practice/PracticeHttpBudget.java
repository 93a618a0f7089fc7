/*
 * Queues OkHttp calls behind one shared monitor and admits them by a priority taken from the URL
 * path, control headers and the session tag. intercept adds a Ticket to waiting and loops until
 * that ticket is the best ready one and a slot is free. It then records the ticket in active,
 * strips the control headers and proceeds. Usually one call runs at a time; a second may join only
 * if it is priority 0 and the running one is not. Slots are freed only by the events listener, and
 * promote and release wake waiting threads at once.
 */
package me.obnonia.rk.practice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import me.obnonia.rk.baseapp.UserInfo;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class PracticeHttpBudget implements Interceptor {
    public static final PracticeHttpBudget INSTANCE = new PracticeHttpBudget();
    /**
     * Copied into each /sync/batch ticket; a value of 0 turns off the 30-second aging in
     * priority().
     */
    public volatile long oldestUploadAt;
    /**
     * When true, a /sync/batch call starts at priority 1, which order() ranks ahead of everything
     * else.
     */
    public volatile boolean overdueUpload;
    private final ArrayList<Ticket> waiting = new ArrayList<>();
    /**
     * Admitted calls keyed by Call identity; the admission test keeps the size at 2 or below.
     */
    private final Map<Call, Ticket> active = new IdentityHashMap<>();
    /**
     * Runs while this object's monitor is held, each time a /sync/batch call is admitted, with the
     * owner and admission time.
     */
    public BiConsumer<String, Long> uploadStarted = (owner, at) -> { };
    /**
     * Per-owner time of the last admitted /sync/batch; automatic tickets of that owner stay
     * unready for 15 s after it.
     */
    private final Map<String, Long> lastActualUpload = new HashMap<>();
    /**
     * Keys whose tickets rank at priority 0; release drops a key, which also unpromotes any other
     * waiting ticket with the same key.
     */
    private final Set<String> promoted = ConcurrentHashMap.newKeySet();
    /**
     * release is reached only through these two callbacks, so a client using this interceptor
     * needs this factory as its event listener, or admitted slots stay taken.
     */
    public final EventListener.Factory events = call -> new EventListener() {
        @Override public void callEnd(Call call) { release(call); }
        @Override public void callFailed(Call call, IOException e) { release(call); }
    };
    /**
     * notifyAll lets waiters re-rank at once rather than after their 100 ms timed wait.
     */
    public void promote(String key) { promoted.add(key); synchronized (this) { notifyAll(); } }
    public static boolean owns(Request request) {
        String path = request.url().encodedPath();
        return path.contains("/practice/local/") || path.endsWith("/report/event") || path.endsWith("/wrong/feedBack")
                || path.endsWith("/user/actionLog") || path.endsWith("/collect/operate/v2") || path.endsWith("/wrong/operate/v2");
    }
    /**
     * Does nothing for calls that were never admitted, such as ones canceled while waiting.
     */
    private synchronized void release(Call call) {
        Ticket ticket = active.remove(call);
        if (ticket != null) {
            if (ticket.key != null) promoted.remove(ticket.key);
            notifyAll();
        }
    }
    @Override public Response intercept(Chain chain) throws IOException {
        Call call = chain.call();
        String path = chain.request().url().encodedPath();
        // Examples: /sync/batch gets 2, or 1 when overdueUpload is set; any other path containing
        // /sync/ or /legacy/ gets 2; every other path gets 0.
        int base = path.contains("/sync/batch") ? (overdueUpload ? 1 : 2) : path.contains("/sync/") || path.contains("/legacy/") ? 2 : 0;
        // The prefetch lane overrides the path rule with 3, the lowest rank.
        if ("prefetch".equals(chain.request().header("X-Practice-Lane"))) base = 3;
        UserInfo.SessionSnapshot snapshot = chain.request().tag(UserInfo.SessionSnapshot.class);
        String owner = snapshot == null ? "" : snapshot.openId;
        // Only /sync/batch tickets carry oldestUploadAt, so only they can age into priority 1.
        Ticket ticket = new Ticket(base, path.contains("/sync/batch") ? oldestUploadAt : 0L, chain.request().header("X-Practice-Key"), owner, "automatic".equals(chain.request().header("X-Practice-Upload")));
        synchronized (this) {
            waiting.add(ticket);
            try {
                while (true) {
                    if (call.isCanceled()) throw new IOException("Canceled before practice admission");
                    // Priorities are recomputed on every pass, because promotions and aging change
                    // them while a ticket waits.
                    Ticket first = waiting.stream().filter(Ticket::ready).min(Comparator.comparingInt(Ticket::order)).orElse(null);
                    // allMatch is true on an empty map; with one active call, a priority-0 ticket
                    // may join only if that call is not priority 0 too.
                    boolean userMayUseSystemLane = ticket.priority() == 0 && active.values().stream().allMatch(value -> value.priority() > 0);
                    // Example: one running /sync/ call at priority 2 plus a top-ranked user call
                    // at priority 0 lets the user call in as the second slot.
                    if (first == ticket && (active.isEmpty() || (active.size() < 2 && userMayUseSystemLane))) {
                        active.put(call, ticket);
                        // The upload time is recorded at admission, so a following automatic
                        // ticket from the same owner waits 15 s from this moment.
                        if (path.contains("/sync/batch")) {
                            long now = System.currentTimeMillis();
                            lastActualUpload.put(owner, now);
                            uploadStarted.accept(owner, now);
                        }
                        break;
                    }
                    try {
                        // The timed wait catches changes that send no notify: the 15 s readiness
                        // gap, the 30 s aging and cancellation.
                        wait(100);
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        throw new IOException(error);
                    }
                }
            } finally {
                // Runs whether the ticket was admitted, canceled or interrupted, so waiting never
                // keeps stale tickets.
                waiting.remove(ticket);
            }
        }
        // The X-Practice headers only steer admission and are removed from the request passed on
        // down the chain.
        Request request = chain.request().newBuilder().removeHeader("X-Practice-Key").removeHeader("X-Practice-Lane").removeHeader("X-Practice-Upload").build();
        return chain.proceed(request);
    }
    public synchronized int inFlight() { return active.size(); }
    /**
     * Inner class because ready() and priority() read the outer lastActualUpload and promoted.
     */
    private final class Ticket {
        final int base; final long oldest; final String key; final String owner; final boolean automatic;
        Ticket(int base, long oldest, String key, String owner, boolean automatic) { this.base = base; this.oldest = oldest; this.key = key; this.owner = owner; this.automatic = automatic; }
        /**
         * Example: a batch admitted for an owner at t makes that owner's automatic ticket unready
         * until t + 15000 ms; non-automatic tickets are always ready.
         */
        boolean ready() { return !automatic || System.currentTimeMillis() - lastActualUpload.getOrDefault(owner, 0L) >= 15000L; }
        /**
         * A promoted key wins over everything; otherwise a base-2 batch whose oldest upload is at
         * least 30 s old becomes 1.
         */
        int priority() { if (key != null && promoted.contains(key)) return 0; if (base == 2 && oldest > 0L && System.currentTimeMillis() - oldest >= 30000L) return 1; return base; }
        /**
         * Maps priority 1 to -1 so an overdue or aged upload sorts ahead of priority-0 user calls;
         * other priorities sort by their own value.
         */
        int order() { return priority() == 1 ? -1 : priority(); }
    }
}
