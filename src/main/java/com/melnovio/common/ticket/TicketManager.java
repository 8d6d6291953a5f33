/*
 * Holds the process-wide ticket state: a lazily created singleton that fetches the ticket list
 * through ApiService and keeps its first entry as the current ticket. loadTicketImage also picks a
 * navigation icon from that ticket on the main thread, with TicketImageConsumer routing failures
 * to applyTicketResult. fetchTicketList updates the same state without touching any view.
 */
package com.melnovio.common.ticket;

import android.annotation.SuppressLint;
import android.widget.ImageView;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.ticket.entity.TicketInfo;
import com.melnovio.common.ticket.entity.TicketList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.List;

import error.ErrorInfo;

@SuppressLint("CheckResult")
public class TicketManager {

    /**
     * Declared volatile so the unlocked read in getInstance sees a fully built object; setInstance
     * can replace it, and peekInstance reads it without creating one.
     */
    private static volatile
    TicketManager instance;
    final String tag = getClass().getSimpleName();
    private long createdTime = 0L;
    private TicketInfo currentTicket;

    public TicketManager() {
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Uses double-checked creation: the second check inside the lock stops two threads that both
     * saw null from building two managers.
     */
    public static TicketManager getInstance() {
        if (instance != null) return instance;

        synchronized (TicketManager.class) {
            if (instance != null) return instance;
            instance = new TicketManager();
            return instance;
        }
    }

    public void loadTicketImage(ImageView imageView) {
        // The main-thread scheduler is passed to observeOn because both the success lambda and
        // TicketImageConsumer set imageView.
        ApiService.getInstance().getTicketList().observeOn(AndroidSchedulers.mainThread()).subscribe(t -> updateTicketImage(imageView, t), new TicketImageConsumer(this, imageView));
    }

    public Observable<TicketList> fetchTicketList() {
        return ApiService.getInstance().getTicketList().doOnNext(this::updateCurrentTicket);
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * A null or empty list leaves the current ticket unchanged; otherwise the first entry becomes
     * current.
     */
    private void updateCurrentTicket(TicketList t) throws Exception {
        if (t == null || ListUtils.isEmpty(t.getList())) return;
        List<TicketInfo> infos = t.getList();
        currentTicket = infos.get(0);
    }

    private void updateTicketImage(ImageView imageView, TicketList t) throws Exception {
        if (t == null || ListUtils.isEmpty(t.getList())) return;
        List<TicketInfo> infos = t.getList();
        currentTicket = infos.get(0);
        // A ticket with a new reply shows the records icon; any other ticket shows the plain
        // feedback icon.
        if (currentTicket.isNew_reply()) {
            imageView.setImageResource(R.drawable.nav_icon_records_2_act);
        } else {
            imageView.setImageResource(R.drawable.nav_icon_feedback);
        }
    }

    public TicketInfo getCurrentTicket() {
        return currentTicket;
    }

    /**
     * On failure the icon always falls back to plain feedback, so a failed load does not leave a
     * new-reply icon from an earlier success.
     */
    private void applyTicketResult(ImageView imageView, ErrorInfo value) throws Exception {
        imageView.setImageResource(R.drawable.nav_icon_feedback);
        LogUtils.i(tag + "  getTicketList " + value.getErrorMsg());
    }

    /**
     * The doOnNext step does nothing, so the returned Observable emits the reply response
     * unchanged.
     */
    public Observable<BaseResponse> requestTickets(int ticketId, String content, List<String> response) {
        return ApiService.getInstance().replyTicket(ticketId, content, response).doOnNext(TicketManager::ignoreResponse);
    }

    private static void ignoreResponse(BaseResponse value) throws Exception {
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCurrentTicket(TicketInfo currentTicket) {
        this.currentTicket = currentTicket;
    }

    /**
     * Lets the non-throwing error callback call applyTicketResult, which declares Exception, by
     * rethrowing any failure unchanged through sneakyThrow.
     */
    public static void applyTicketResultSafely(TicketManager manager, ImageView imageView, ErrorInfo value) {
        try {
            manager.applyTicketResult(imageView, value);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static TicketManager peekInstance() {
        return instance;
    }

    public static void setInstance(TicketManager ticketManager) {
        instance = ticketManager;
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is and
        // the method never actually returns.
        throw (T) thrown;
    }
}
