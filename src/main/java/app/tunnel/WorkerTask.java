/*
 * Packages one unit of work as a Callable whose behavior is picked by mode. Modes 0 and 1 run on
 * the forwarder's task loop. Mode 0 gives a new client query a transaction id on each upstream and
 * queues it for sending. Mode 1 matches an upstream answer to that query, forwards the first
 * answer to the client, and finishes the query once every upstream has answered. Modes 2 through 5
 * are small adapters that run a context task, look up a web user agent, configure WebSettings or
 * fetch click signals, and return the result; the remaining mode pages through owned in-app
 * purchases on a billing connection and reports them, or an error status, to the VPN service.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.text.TextUtils;
import android.webkit.WebSettings;

import app.billing.BillingResult;

import billing.BillingConnection;
import billing.BillingStatuses;

import bridge.SignalsBridge;

import com.android.billingclient.api.Purchase;
import com.alvadex.sstp.MainVpnService;
import com.google.android.gms.internal.ads.h8;
import com.google.android.gms.internal.play_billing.o_2;
import com.google.android.gms.internal.play_billing.q_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.u_2;

import common.DebugLog;
import common.GlobalState;
import common.Globals;

import dns.DnsHeader;

import flags.FlagRegistry;

import results.ResultBuilder;

import tasks.ContextTask;

import util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorkerTask implements Callable {
    /**
     * Picks the branch taken in call; the meaning and type of first and second depend on it.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    /**
     * General form used by the adapter modes; callers must pass first and second as the types that
     * mode casts them to.
     */
    public WorkerTask(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    /**
     * Always mode 6, the purchase query; connection.getClass() makes a null connection throw
     * NullPointerException here rather than later, inside call.
     */
    public WorkerTask(BillingConnection connection, MainVpnService mainVpnService) {
        this.mode = 6;
        this.first = mainVpnService;
        connection.getClass();
        this.second = connection;
    }

    @Override
    public final Object call() throws InterruptedException {
        switch (this.mode) {
            case 0:
                // Registers a new client query with every upstream under a fresh transaction id.
                TunnelWorker tunnelWorker = (TunnelWorker) this.second;
                Dispatcher dispatcher = tunnelWorker.state;
                ArrayList upstreams = (ArrayList) dispatcher.upstreams;
                PriorityQueue priorityQueue = (PriorityQueue) dispatcher.pendingQueue;
                PendingPacket pendingPacket = (PendingPacket) this.first;
                // The packet joins the pending queue before any id is allocated, so the task loop
                // can expire it even if no upstream gets an id.
                priorityQueue.add(pendingPacket);
                for (int i = 0; i < upstreams.size(); i++) {
                    Upstream upstream = (Upstream) upstreams.get(i);
                    HashMap byPacket = upstream.entriesByPacket;
                    HashMap byId = upstream.entriesById;
                    // A packet that already has an entry on this upstream is not given a second
                    // id.
                    if (byPacket.get(pendingPacket) == null) {
                        // Take the next free non-zero id; 0 when every id is in use.
                        short candidate = upstream.nextId;
                        short id;
                        // Candidates run upward from nextId and are XORed with idMask. For
                        // example, nextId 7 with mask 0x0100 first tries id 0x0107, and if that id
                        // is free, nextId becomes 8. A candidate whose XOR result is 0 is skipped.
                        while (true) {
                            short mask = upstream.idMask;
                            short next = (short) (candidate + 1);
                            id = (short) (candidate ^ mask);
                            if (id != 0 && byId.get(Short.valueOf(id)) == null) {
                                upstream.nextId = next;
                                break;
                            }
                            // next comes back around to the starting nextId only after all 65536
                            // short values have been tried, so this ends the scan with no id.
                            if (next == upstream.nextId) {
                                id = 0;
                                break;
                            }
                            candidate = next;
                        }
                        // Without a free id the query is never sent to this upstream, so its
                        // answer count cannot reach the number of upstreams and only expiry can
                        // finish it.
                        if (id != 0) {
                            SessionEntry sessionEntry = new SessionEntry(id, pendingPacket);
                            // Both maps are filled together: byId finds the query when an answer
                            // arrives, and byPacket is what the duplicate check above consults.
                            byId.put(Short.valueOf(id), sessionEntry);
                            byPacket.put(pendingPacket, sessionEntry);
                            // The number of in-flight ids is published through an atomic counter
                            // after every change to byId.
                            upstream.pendingCount.set(byId.size());
                            // put blocks while this upstream's send queue is full, which stalls
                            // the whole task loop.
                            upstream.sendQueue.put(sessionEntry);
                        }
                    }
                }
                return null;
            case 1:
                // Matches an upstream answer to its pending query.
                Pair response = (Pair) this.first;
                DnsHeader header = (DnsHeader) response.second;
                // The lookup uses the id this upstream was sent, not the client's id.
                Short answerId = header.id;
                Upstream owner = ((ChannelWorker) this.second).channel;
                HashMap<Short, SessionEntry> entriesById = owner.entriesById;
                SessionEntry matchedEntry = entriesById.get(answerId);
                if (matchedEntry != null) {
                    PendingPacket query = matchedEntry.packet;
                    // The question section must also match, so an answer with a reused or stray id
                    // is ignored and its entry stays in place.
                    if (Arrays.equals(header.question, query.info.question)) {
                        // The id is removed from both maps so the allocator can hand it out again.
                        entriesById.remove(answerId);
                        owner.entriesByPacket.remove(query);
                        owner.pendingCount.set(entriesById.size());
                        Dispatcher dispatcher2 = owner.dispatcher;
                        dispatcher2.getClass();
                        // Answers that arrive after expiry or completion still free their id but
                        // are otherwise discarded.
                        if (!query.handled) {
                            ArrayList responses = query.responses;
                            int size = responses.size();
                            responses.add(response);
                            // Only the first answer to arrive goes to the client; later ones are
                            // just collected in responses.
                            if (size == 0) {
                                ((ArrayBlockingQueue) dispatcher2.outbound).put(new OutboundPacket(query, response));
                            }
                            // size counts the answers before this one, so with three upstreams the
                            // query finishes when the third answer lands, at size 2.
                            if (size == ((ArrayList) dispatcher2.upstreams).size() - 1) {
                                boolean wasHandled = query.handled;
                                query.handled = true;
                                // The handled check again lets the finish step run only once; on
                                // this path the query also leaves the pending queue, so the task
                                // loop will not expire it later.
                                if (!wasHandled) {
                                    ((PriorityQueue) dispatcher2.pendingQueue).remove(query);
                                    ((ArrayBlockingQueue) dispatcher2.finished).put(query);
                                }
                            }
                        }
                    }
                }
                return null;
            case 2:
                // Runs the given task with the supplied context and returns its result.
                return ((ContextTask) this.first).execute((Context) this.second);
            case 3:
                Context remoteContext = (Context) this.first;
                Context localContext = (Context) this.second;
                SharedPreferences sharedPreferences;
                boolean persist;
                // A non-null first context means the cached value is read from that context and
                // never written there; otherwise the local context's cache is used and may be
                // filled in.
                if (remoteContext != null) {
                    DebugLog.log("Attempting to read user agent from Google Play Services.");
                    sharedPreferences = remoteContext.getSharedPreferences("admob_user_agent", 0);
                    persist = false;
                } else {
                    DebugLog.log("Attempting to read user agent from local cache.");
                    sharedPreferences = localContext.getSharedPreferences("admob_user_agent", 0);
                    persist = true;
                }
                // The empty default makes a missing key fall through to WebSettings.
                String userAgent = sharedPreferences.getString("user_agent", "");
                if (TextUtils.isEmpty(userAgent)) {
                    DebugLog.log("Reading user agent from WebSettings");
                    // The default user agent always comes from the local context, and it is
                    // written back only when reading the local cache.
                    userAgent = WebSettings.getDefaultUserAgent(localContext);
                    if (persist) {
                        sharedPreferences.edit().putString("user_agent", userAgent).apply();
                        DebugLog.log("Persisting user agent.");
                    }
                }
                return userAgent;
            case 4:
                GlobalState globalState = Globals.state;
                // The database path is derived from the supplied context and set on the settings
                // along with the storage and zoom options below.
                String absolutePath = ((Context) this.second).getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath();
                WebSettings webSettings = (WebSettings) this.first;
                webSettings.setDatabasePath(absolutePath);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                // Text zoom is pinned to 100 only when the registered flag is true; otherwise the
                // current text zoom is left as it is.
                if (((Boolean) FlagRegistry.instance.values.get(h8.O0)).booleanValue()) {
                    webSettings.setTextZoom(100);
                }
                webSettings.setAllowContentAccess(false);
                // Always returns TRUE once the settings are applied.
                return Boolean.TRUE;
            case 5:
                // Passes the string held in second to the bridge and returns its click signals.
                return ((SignalsBridge) this.first).getClickSignals((String) this.second);
            default:
                // Queries owned in-app purchases page by page and reports them to the service.
                BillingConnection connection = (BillingConnection) this.second;
                // A connection that is not ready is reported as disconnected at once, with no
                // query made.
                if (!connection.isReady()) {
                    BillingResult disconnected = BillingStatuses.SERVICE_DISCONNECTED;
                    connection.logEvent(2, 9, disconnected);
                    MainVpnService mainVpnService = (MainVpnService) this.first;
                    o_2 ignoredList = q_2.j;
                    mainVpnService.acknowledgePurchases(disconnected, u_2.m);
                } else if (!TextUtils.isEmpty("inapp")) {
                    t_2.g("BillingClient", "Querying owned items, item type: ".concat("inapp"));
                    ArrayList purchases = new ArrayList();
                    // Read once here to decide on the extra parameter; the loop reads the field
                    // again to choose which call to make.
                    boolean pendingEnabled = connection.pendingPurchasesEnabled;
                    connection.settings.getClass();
                    connection.settings.getClass();
                    long timestamp = connection.requestTimestamp;
                    Bundle extraParams = new Bundle();
                    // The extra bundle is built once and reused for every page request.
                    t_2.b(extraParams, connection.libraryVersion, connection.sessionId, timestamp);
                    if (pendingEnabled) {
                        extraParams.putBoolean("enablePendingPurchases", true);
                    }
                    // null asks for the first page; each later page passes the token returned by
                    // the previous page.
                    String continuationToken = null;
                    Pair result;
                    query:
                    while (true) {
                        Bundle bundle;
                        try {
                            com.google.android.gms.internal.play_billing.c_2 service;
                            // The service reference is read under the connection's lock, and a
                            // null service ends the query with a disconnected error.
                            synchronized (connection.lock) {
                                service = connection.service;
                            }
                            if (service == null) {
                                result = connection.errorResult(BillingStatuses.SERVICE_DISCONNECTED, 107, "Service has been reset to null", null);
                                break;
                            }
                            if (!connection.pendingPurchasesEnabled) {
                                String packageName = connection.context.getPackageName();
                                bundle = ((com.google.android.gms.internal.play_billing.a_2) service).z3(packageName, continuationToken);
                            } else {
                                // The highest supported API level is used; for example, a
                                // connection with only hasApi24 and hasApi19 set asks at level 24,
                                // and one with none of them set asks at level 9.
                                int apiVersion = connection.hasApi26 ? 26 : connection.hasApi24 ? 24 : connection.hasApi19 ? 19 : 9;
                                String packageName = connection.context.getPackageName();
                                bundle = ((com.google.android.gms.internal.play_billing.a_2) service).A3(apiVersion, packageName, continuationToken, extraParams);
                            }
                        } catch (DeadObjectException e) {
                            // A dead remote object is reported as disconnected and any other
                            // exception as an internal error; either one stops the paging.
                            result = connection.errorResult(BillingStatuses.SERVICE_DISCONNECTED, 52, "Got exception trying to get purchases try to reconnect", e);
                            break;
                        } catch (Exception e) {
                            result = connection.errorResult(BillingStatuses.INTERNAL_ERROR, 52, "Got exception trying to get purchases try to reconnect", e);
                            break;
                        }
                        BillingResult internalError = BillingStatuses.INTERNAL_ERROR;
                        int failureCode;
                        BillingResult status;
                        // Each failed check sets its own failure code, and status becomes OK only
                        // when the response code is 0 and all three lists are present and
                        // non-null.
                        if (bundle == null) {
                            t_2.h("BillingClient", "getPurchase() got null owned items list");
                            failureCode = 54;
                            status = internalError;
                        } else {
                            int responseCode = t_2.a(bundle, "BillingClient");
                            String debugMessage = t_2.f(bundle, "BillingClient");
                            ResultBuilder builder = BillingResult.newBuilder();
                            builder.responseCode = responseCode;
                            builder.debugMessage = debugMessage;
                            status = builder.build();
                            if (responseCode != 0) {
                                t_2.h("BillingClient", "getPurchase() failed. Response code: " + responseCode);
                                failureCode = 23;
                            } else if (bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
                                    && bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
                                    && bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                                ArrayList<String> itemList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                if (itemList == null) {
                                    t_2.h("BillingClient", "Bundle returned from getPurchase() contains null SKUs list.");
                                    failureCode = 56;
                                    status = internalError;
                                } else if (dataList == null) {
                                    t_2.h("BillingClient", "Bundle returned from getPurchase() contains null purchases list.");
                                    failureCode = 57;
                                    status = internalError;
                                } else if (signatureList != null) {
                                    status = BillingStatuses.OK;
                                    failureCode = 1;
                                } else {
                                    t_2.h("BillingClient", "Bundle returned from getPurchase() contains null signatures list.");
                                    failureCode = 58;
                                    status = internalError;
                                }
                            } else {
                                t_2.h("BillingClient", "Bundle returned from getPurchase() doesn't contain required fields.");
                                failureCode = 55;
                                status = internalError;
                            }
                        }
                        // Any non-OK status ends the whole query and discards the purchases
                        // gathered from earlier pages.
                        if (status != BillingStatuses.OK) {
                            result = connection.errorResult(status, failureCode, "Purchase bundle invalid", null);
                            break;
                        }
                        // The lists are read again after validation; entries are matched by
                        // position, so the signature and item lists must be at least as long as
                        // the data list.
                        ArrayList<String> itemList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        boolean emptyToken = false;
                        for (int i = 0; i < dataList.size(); i++) {
                            String purchaseData = dataList.get(i);
                            String signature = signatureList.get(i);
                            t_2.g("BillingClient", "Sku is owned: ".concat(String.valueOf((String) itemList.get(i))));
                            Purchase purchase;
                            try {
                                // One purchase that cannot be decoded aborts the whole query
                                // through the labeled break, not just this page.
                                purchase = new Purchase(purchaseData, signature);
                            } catch (JSONException e) {
                                result = connection.errorResult(BillingStatuses.INTERNAL_ERROR, 51, "Got an exception trying to decode the purchase!", e);
                                break query;
                            }
                            JSONObject json = purchase.c;
                            // The token is read from "token", falling back to "purchaseToken"; a
                            // purchase with neither is still kept, and the page logs a single
                            // event for it.
                            if (TextUtils.isEmpty(json.optString("token", json.optString("purchaseToken")))) {
                                t_2.h("BillingClient", "BUG: empty/null token!");
                                emptyToken = true;
                            }
                            purchases.add(purchase);
                        }
                        if (emptyToken) {
                            connection.logEvent(26, 9, internalError);
                        }
                        // A null or empty continuation token marks the last page; any other value
                        // requests the next one.
                        continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                        t_2.g("BillingClient", "Continuation token: ".concat(String.valueOf(continuationToken)));
                        if (TextUtils.isEmpty(continuationToken)) {
                            result = new Pair(BillingStatuses.OK, purchases, 17, false);
                            break;
                        }
                    }
                    // When the result carries a list, that list is reported with the result's
                    // status; otherwise the service receives the status together with the same
                    // fallback list used by the other failure paths.
                    List purchaseList = (List) result.first;
                    if (purchaseList != null) {
                        ((MainVpnService) this.first).acknowledgePurchases((BillingResult) result.second, purchaseList);
                        return null;
                    }
                    MainVpnService mainVpnService = (MainVpnService) this.first;
                    BillingResult resultStatus = (BillingResult) result.second;
                    o_2 ignoredList = q_2.j;
                    mainVpnService.acknowledgePurchases(resultStatus, u_2.m);
                    return null;
                } else {
                    t_2.h("BillingClient", "Please provide a valid product type.");
                    BillingResult invalidType = BillingStatuses.ITEM_TYPE_INVALID;
                    connection.logEvent(50, 9, invalidType);
                    MainVpnService mainVpnService = (MainVpnService) this.first;
                    o_2 ignoredList = q_2.j;
                    mainVpnService.acknowledgePurchases(invalidType, u_2.m);
                }
                return null;
        }
    }

    /**
     * Used by both forwarder loops: the worker goes in second, so the task can reach its
     * dispatcher or upstream, and the query or answer goes in first.
     */
    public WorkerTask(Runnable runnable, Object obj, int mode) {
        this.mode = mode;
        this.second = runnable;
        this.first = obj;
    }
}
