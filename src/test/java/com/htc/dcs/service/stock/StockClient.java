/*
 * Runs one stock query against StockService inside Robolectric and prints what comes back. It
 * builds a single parameter Bundle from the -Dquery words and gets an IStockService from the
 * service's onBind. It passes an anonymous callback that stores the result and releases a latch.
 * The main thread then waits on that latch before printing each bundle's keys in sorted order.
 */
package com.htc.dcs.service.stock;

import android.content.Intent;
import android.os.Bundle;

import com.htc.dcs.service.stock.StockService.PARAM;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example client, run on its own (see README): binds StockService as Android does, sends the
 * query in -Dquery through IStockService and prints the bundles that its callback gets.
 *   getquotes SYMBOL...  |  getsymbol PHRASE  |  getchart SYMBOL INTERVAL      (-Dcache=1 optional)
 */
@RunWith(RobolectricTestRunner.class)
public class StockClient {

    @Test
    public void query() throws Exception {
        // Example: -Dquery="getchart acme 5d" gives query ["getchart","acme","5d"] and rest
        // ["acme","5d"]. The default "getquotes acme" gives rest ["acme"].
        String[] query = System.getProperty("query", "getquotes acme").trim().split("\\s+");
        String[] rest = Arrays.copyOfRange(query, 1, query.length);
        Bundle param = new Bundle();
        param.putString(PARAM.queryType.name(), query[0]);
        param.putLong(PARAM.requestTime.name(), System.currentTimeMillis());
        // Every field is filled from rest whatever the query type, so one bundle shape covers all
        // three queries. With "getchart acme 5d", symbolList is [acme, 5d], phrase is "acme 5d",
        // symbol is "acme" and interval is "5d". With fewer than two words, the missing symbol or
        // interval is null.
        param.putStringArray(PARAM.symbolList.name(), rest);
        param.putString(PARAM.phrase.name(), String.join(" ", rest));
        param.putString(PARAM.symbol.name(), rest.length > 0 ? rest[0] : null);
        param.putString(PARAM.interval.name(), rest.length > 1 ? rest[1] : null);

        // Only the bind action yields a binder here (StockServiceTest checks that a plain class
        // intent gets null). asInterface then returns the in-process Stub.
        IStockService service = IStockService.Stub.asInterface(Robolectric.buildService(StockService.class)
                .create().get().onBind(new Intent("com.htc.dcs.service.stock.BIND_SERVICE")));
        // The callback runs on another thread and can only capture final locals, so the result
        // goes through a one-element array. The latch marks its arrival.
        final Bundle[][] answer = new Bundle[1][];
        final CountDownLatch done = new CountDownLatch(1);
        service.scheduleService("client", "stock", new StockServiceCallback.Stub() {
            @Override
            public void receiveDCSResult(String serviceCode, Bundle[] result) {
                answer[0] = result;
                done.countDown();
            }
        }, 0, Integer.getInteger("cache", 0), new Bundle[] { param }, 0);

        // After 60 seconds without a callback, the method prints and returns instead of failing,
        // so this test passes whether or not an answer came.
        if (!done.await(60, TimeUnit.SECONDS)) {
            System.out.println("no answer");
            return;
        }
        if (answer[0] == null) {
            System.out.println("null");
            return;
        }
        for (Bundle bundle : answer[0]) {
            System.out.println("--- bundle");
            // Keys are sorted through a TreeSet so the output order is the same on every run.
            for (String key : new TreeSet<String>(bundle.keySet())) {
                // Wrapping the value in a one-element array lets deepToString print primitive and
                // object arrays element by element. substring then strips the outer brackets. A
                // float[]{1.5, 2.0} gives "[[1.5, 2.0]]", then "[1.5, 2.0]". The string "acme"
                // gives "[acme]", then "acme".
                String value = Arrays.deepToString(new Object[] { bundle.get(key) });
                System.out.println(key + " = " + value.substring(1, value.length() - 1));
            }
        }
    }
}
