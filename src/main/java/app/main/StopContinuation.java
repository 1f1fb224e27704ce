package app.main;

import app.billing.Session;

import com.alvadex.sstp.MainVpnService;

import config.Config;

import connection.ConnectionJobs;

import coroutines.SharedJob;

import frames.ContinuationFrame;

import suspend.Resumable;

public final class StopContinuation extends ContinuationFrame {
    public Session session;
    public Config config;
    public int index;
    public Object result;
    public int flags;

    public StopContinuation(Resumable resumable) {
        super(resumable);
    }

    @Override // frames.ContinuationFrame
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the frame as resumed before re-entering the suspending call.
        this.flags |= Integer.MIN_VALUE;
        SharedJob sharedJob = MainVpnService.sharedJob;
        return ConnectionJobs.disconnect(null, this);
    }
}
