/*
 * Hosts the stock binder service. Clients that bind with the stock bind action get an
 * IStockService whose calls queue and cancel fetch tasks on a StockScheduler thread. Each schedule
 * call records the returned task id under the client's key, so a later unschedule with the same
 * key can cancel it. A broadcast receiver turns pending mode on the shared StockServiceImpl on or
 * off on background stop and go broadcasts, and onCreate applies the last sticky one at startup.
 * generateBundle packs fetch results into Bundles keyed by RESULT names.
 */
package com.htc.dcs.service.stock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class StockService extends Service {
    private static final String TAG = "StockService";
    private static final boolean LOG = true;
    private StockScheduler mStockScheduler;
    /**
     * Static, so the receiver and onDestroy reach the same implementation; it is set in onCreate
     * and cleared in onDestroy, and the receiver ignores broadcasts while it is null.
     */
    private static StockServiceImpl stockService = null;
    /**
     * Maps a client key to its latest task id; it has its own lock because binder calls can arrive
     * on several binder threads at once.
     */
    private final HashMap<String, Long> mTaskIds = new HashMap<String, Long>();

    private final IStockService.Stub mBinder = new IStockService.Stub() {

        @Override
        public void scheduleService(String key, String serviceCode,
                StockServiceCallback callback, int period, int cache,
                Bundle[] params, int format) {
            if (LOG) {
                Log.d(TAG, "scheduleService");
            }
            // The task is queued before its key is recorded, so scheduling again with an existing
            // key replaces the mapping, and the earlier task stays queued with no key left to
            // cancel it.
            long tid = mStockScheduler.addTask(serviceCode, period, cache, format,
                    params, callback);
            synchronized (mTaskIds) {
                mTaskIds.put(key, tid);
            }
        }

        @Override
        public int unscheduleService(String key, String serviceCode) {
            if (LOG) {
                Log.d(TAG, "unscheduleService");
            }
            Long tid;
            synchronized (mTaskIds) {
                // The key is dropped whether or not cancellation succeeds; the result is 1 only
                // when the scheduler found the task, and 0 for an unknown key or an already
                // finished task.
                tid = mTaskIds.remove(key);
            }
            return (tid != null && mStockScheduler.removeTask(tid)) ? 1 : 0;
        }

    };

    private BroadcastReceiver mBackgroundTrafficLightReceiver =
            new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (stockService == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            // A stop broadcast turns pending mode on and a go broadcast turns it off; any other
            // action changes nothing.
            if(action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")) {
                stockService.setPendingMode(true);
            } else if(action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO")) {
                stockService.setPendingMode(false);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only this bind action returns the binder; any other intent gets null, so that bind does
        // not connect.
        if ("com.htc.dcs.service.stock.BIND_SERVICE".equals(action)) {
            return this.mBinder;
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because both the receiver and the scheduler below use this instance.
        stockService = new StockServiceImpl(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP");
        intentFilter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");
        // registerReceiver returns the current sticky intent matching the filter, if there is one,
        // which tells the service the background state announced before it started.
        Intent stickyIntent =
                this.registerReceiver(mBackgroundTrafficLightReceiver,
                        intentFilter);
        if (stickyIntent != null) {
            // need to check the action type
            String action = stickyIntent.getAction();
            // Only a stop state needs action at startup; a go state makes no call.
            if (action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")) {
                stockService.setPendingMode(true);
            }
        }

        // The scheduler shares the same implementation instance and starts its worker thread right
        // away.
        this.mStockScheduler = new StockScheduler(stockService);
        this.mStockScheduler.start();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no broadcast reaches the implementation while it
        // is being torn down.
        this.unregisterReceiver(mBackgroundTrafficLightReceiver);

        if (this.mStockScheduler != null) {
            // exit signals the worker to stop after its current task but does not wait for the
            // thread to end.
            this.mStockScheduler.exit();
            this.mStockScheduler = null;
        }

        if (stockService != null) {
            stockService.onComponentDestroy();
            stockService = null;
        }

        super.onDestroy();
    }

    /**
     * Status and both times are always set, and metadata only when values is non-null. Quote data
     * wins over point data: with quoteCount 3 and pointCount 50, only the quote arrays are
     * written. With both counts at 0, the bundle holds only status, times, type and timestamp.
     */
    public static Bundle generateBundle(int status, long requestTime,
            long updateTime, StockResultValues values) {
        Bundle bundle = new Bundle();

        // Status
        bundle.putInt(RESULT.status.name(), status);

        // Request and update time
        bundle.putLong(RESULT.requestTime.name(), requestTime);
        bundle.putLong(RESULT.updateTime.name(), updateTime);

        if (values != null) {
            // Add meta data
            bundle.putString(RESULT.resultType.name(), values.resultType);
            bundle.putLong(RESULT.resultTimestamp.name(), values.resultTimestamp);

            // Add query data
            if (values.quoteCount > 0) {
                bundle.putInt(RESULT.quoteCount.name(), values.quoteCount);
                bundle.putStringArray(RESULT.quoteName.name(), values.quoteName);
                bundle.putStringArray(RESULT.quoteSymbol.name(), values.quoteSymbol);
                bundle.putStringArray(RESULT.quoteExchange.name(), values.quoteExchange);
                bundle.putIntArray(RESULT.quoteStatus.name(), values.quoteStatus);
                bundle.putLongArray(RESULT.quoteTimestamp.name(), values.quoteTimestamp);
                bundle.putFloatArray(RESULT.quotePrice.name(), values.quotePrice);
                bundle.putFloatArray(RESULT.quoteChange.name(), values.quoteChange);
                bundle.putFloatArray(RESULT.quoteChangepercent.name(),
                                values.quoteChangepercent);
                bundle.putFloatArray(RESULT.quoteOpen.name(), values.quoteOpen);
                bundle.putFloatArray(RESULT.quoteHigh.name(), values.quoteHigh);
                bundle.putFloatArray(RESULT.quoteLow.name(), values.quoteLow);
                bundle.putLongArray(RESULT.quoteVolume.name(), values.quoteVolume);
                bundle.putStringArray(RESULT.quoteMarketcap.name(), values.quoteMarketcap);
                bundle.putStringArray(RESULT.quoteLink.name(), values.quoteLink);
            } else if (values.pointCount > 0) {
                // Add historical data
                bundle.putInt(RESULT.pointCount.name(), values.pointCount);
                bundle.putString(RESULT.chartInterval.name(), values.chartInterval);
                bundle.putString(RESULT.metaSymbol.name(), values.metaSymbol);
                bundle.putLong(RESULT.metaMarketopen.name(), values.metaMarketopen);
                bundle.putLong(RESULT.metaMarketclose.name(), values.metaMarketclose);
                bundle.putLong(RESULT.metaGmtoffset.name(), values.metaGmtoffset);

                bundle.putLongArray(RESULT.pointTimestamp.name(), values.pointTimestamp);
                bundle.putFloatArray(RESULT.pointClose.name(), values.pointClose);
                bundle.putFloatArray(RESULT.pointHigh.name(), values.pointHigh);
                bundle.putFloatArray(RESULT.pointLow.name(), values.pointLow);
                bundle.putFloatArray(RESULT.pointOpen.name(), values.pointOpen);
                bundle.putLongArray(RESULT.pointVolume.name(), values.pointVolume);
            }
        }
        return bundle;
    }

    public enum PARAM {
        requestTime, queryType, symbolList, phrase, symbol, interval
    }

    /**
     * Each constant's name() is used as a Bundle key, so renaming a constant changes the key
     * clients must read, while reordering the constants does not.
     */
    public enum RESULT {
        status, requestTime, updateTime, resultType, resultTimestamp,
        quoteCount, quoteName, quoteSymbol, quoteExchange, quoteStatus,
        quoteTimestamp, quotePrice, quoteChange, quoteChangepercent,
        quoteOpen, quoteHigh, quoteLow, quoteVolume, quoteMarketcap,
        quoteLink,
        pointCount, chartInterval,
        metaSymbol, metaMarketopen, metaMarketclose, metaGmtoffset,
        pointTimestamp, pointClose, pointHigh, pointLow, pointOpen, pointVolume
    }

    /**
     * Values packed into a result bundle by generateBundle.
     */
    public static class StockResultValues {
        /**
         * generateBundle copies these arrays as given, without checking their lengths against
         * quoteCount or pointCount.
         */
        public String resultType;
        public long resultTimestamp;

        public int quoteCount;
        public long quoteTimestamp[];
        public String[] quoteName;
        public String[] quoteSymbol;
        public String[] quoteExchange;
        public int[] quoteStatus;
        public float[] quotePrice;
        public float[] quoteChange;
        public float[] quoteChangepercent;
        public float[] quoteOpen;
        public float[] quoteHigh;
        public float[] quoteLow;
        public long[] quoteVolume;
        public String[] quoteMarketcap;
        public String[] quoteLink;

        public int pointCount;
        public long[] pointTimestamp;
        public float[] pointClose;
        public float[] pointHigh;
        public float[] pointLow;
        public float[] pointOpen;
        public long[] pointVolume;

        public String chartInterval;
        public String metaSymbol;
        public long metaMarketopen;
        public long metaMarketclose;
        public long metaGmtoffset;
    }

}
