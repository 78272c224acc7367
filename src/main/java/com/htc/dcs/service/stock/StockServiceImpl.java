/*
 * Runs stock queries of three types (getquotes, getsymbol and getchart) against an XML-over-HTTP
 * service and keeps what comes back in a cache. fetch handles the parameter bundles in order: with
 * caching on, readCacheData may answer a chart query from a private file; otherwise
 * makeRequestFromParam builds an XML POST, and parseResult turns the reply into a status bundle
 * and stores good data through updateCacheData. Status 1 means data, 2 an empty answer, -1 a
 * network failure or a count mismatch, -2 an unparsable reply and -3 that no request could be
 * built. A getsymbol search that succeeds is followed by a getquotes fetch for the symbols it
 * found. The volatile pendingMode flag lets another thread make fetch give up with null, and
 * onComponentDestroy clears the context that the cache methods need.
 */
package com.htc.dcs.service.stock;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.htc.dcs.service.stock.StockService.PARAM;
import com.htc.dcs.service.stock.StockService.StockResultValues;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches stock quotes, symbols and charts over HTTP and caches the results.
 */
public class StockServiceImpl {
    private static final String TAG = "Stock_Impl";

    /**
     * XML_VERSION and XML_ENCODING fill the XML declaration of each request; the constants after
     * them fill the attributes of its request element in makeRequestFromParam.
     */
    static final String XML_VERSION = "1.0";

    static final String XML_ENCODING = "UTF-8";

    static final String DEV_TYPE = "HTC_Model";

    static final String APP_NAME = "HTCFinanceWidget";

    static final String APP_VER = "0.1.0";

    /**
     * Evaluates to APP_NAME followed by a space and 0.1, and is sent as the deployver attribute.
     */
    static final String DEV_VER = APP_NAME + " " +"0.1";

    static final String API_NAME = "finance";

    static final String API_VER = "1.0.1";

    /** Value of the acknotification attribute sent with every request. */
    static final String ACK = "0000";

    /** Upper bound of list entries accepted from a response and of chart points read from the cache. */
    static final int MAX_POINT_NUMBER = 5000;

    /**
     * Used for the quote provider and for the private chart files; it is null after
     * onComponentDestroy.
     */
    private Context mContext = null;

    /**
     * We don't like to block UI thread but cannot close library immediately. This boolean used 
     * to note to prevent further network operation.
     */
    private volatile boolean pendingMode = false;
    
    /**
     * The context is kept until onComponentDestroy and is used only by the cache methods.
     */
    public StockServiceImpl(Context context) {
        mContext = context;
    }

    /**
     * After this, any cache write inside parseResult throws on the null context, and the catch
     * there turns the reply into status -2; a chart cache read also fails and reports status 2.
     */
    public void onComponentDestroy() {
        mContext = null;
    }

    /**
     * Once set to true, fetch returns null at its next check, even partway through a list of
     * parameters; nothing in this class sets it back.
     */
    public void setPendingMode(boolean pendingMode) {
        this.pendingMode = pendingMode;
    }
    
    /**
     * Wraps the format in an extended-settings bundle under resultFormat and delegates with
     * roaming setting 2; the int cache value widens to long.
     */
    public Bundle[] fetchData(int cache, Bundle[] params, int format) throws RemoteException {
        Bundle extendSetting = new Bundle();
        extendSetting.putInt("resultFormat", format);
        return fetch(cache, 2, extendSetting, params);
    }

    /**
     * Returns one bundle per parameter, in the same order, unless a getsymbol chain replaces them;
     * returns null as soon as pendingMode is seen.
     */
    public Bundle[] fetch(long cache, int roamingSetting, Bundle extendSetting,
            Bundle[] params) throws RemoteException {
        ArrayList<Bundle> rets = new ArrayList<Bundle>();

        // Set by a failure on any parameter, not just the first, and it blocks the getsymbol
        // follow-up below.
        boolean networkfail = false;
        for (Bundle param: params) {
            if (pendingMode) return null; // We have been told to go home!

            Bundle ret = null;
            boolean readFromNetwork = true;
            if (cache != 0) {
                // readCacheData answers only getchart queries; for those, a missing or unreadable
                // file still gives a non-null status 2 bundle, so no network request is made for
                // that parameter.
                ret = readCacheData(cache, param);
                if (ret != null) readFromNetwork = false;
            }

            if (readFromNetwork) {// === HTTP POST Start Here ===
                // Null when the query type is unknown or its required inputs are missing; that
                // case becomes status -3 below.
                HttpPost request = makeRequestFromParam(param);
                if (request != null) {
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse resp = null;
                    // pendingMode is checked again before and after the blocking execute, because
                    // the flag may change while the request is being built or sent.
                    if(pendingMode) return null; // We have been told to go home!

                    try {
                        resp = client.execute(request);
                    } catch (UnknownHostException e) {
                        // Reported as a network failure below.
                    } catch (ClientProtocolException e) {
                        Log.e(TAG, e.toString());
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                    // Resp may be null
                    if(pendingMode) return null; // We have been told to go home!

                    // A missing response (after any caught exception) and any status other than
                    // 200 are both treated as a network failure.
                    if (resp == null || resp.getStatusLine().getStatusCode() != 200) {
                        // Network failure
                        ret = StockService.generateBundle(-1,
                            param.getLong(PARAM.requestTime.name()), System.currentTimeMillis(), null);
                        networkfail = true;
                    } else {
                        // The interval is used only when the reply turns out to be a chart, to
                        // name its cache file.
                        ret = parseResult(resp, param.getLong(PARAM.requestTime.name()),param.getString(PARAM.interval.name()));
                    }
                } else { // No request could be built from the parameters.
                    ret = StockService.generateBundle(-3,
                            param.getLong(PARAM.requestTime.name()), System.currentTimeMillis(),null);
                }
            } // === End if-clause on whether to read from network ===

            // One entry is added per parameter, so index i of the result matches params[i].
            rets.add(ret);
        } // End of for
        // A getsymbol result with symbols is followed by a getquotes fetch for those symbols:
        // getsymbol->getquote->UI or
        // getsymbol          ->UI
        Bundle[] temp = rets.toArray(new Bundle[0]);
        // Only the first parameter's type and the first result decide the chaining, and when it
        // happens the whole result array is replaced by the quote results. For example, a search
        // that returns symbols A and B becomes one getquotes fetch for {A, B}.
        if (params[0].getString(PARAM.queryType.name()).equals("getsymbol") && !networkfail) {
            // Status 2: empty response
            if (temp[0].getInt("status") == 2 )
                return rets.toArray(new Bundle[0]);

            String[] symbolList = temp[0].getStringArray("quoteSymbol");
            Bundle param = new Bundle();
            param.putString(PARAM.queryType.name(), "getquotes");
            param.putStringArray(PARAM.symbolList.name(), symbolList);
            // The new query carries the first result's request time, so the quotes are tagged with
            // the time of the original search.
            param.putLong(PARAM.requestTime.name(), temp[0].getLong("requestTime"));
            // The nested call has type getquotes, so it never chains again and the recursion stops
            // after one level.
            return fetch(cache, roamingSetting, extendSetting,new Bundle[] { param });
        } else
            return rets.toArray(new Bundle[0]);
    }

    /**
     * Builds one StockResultValues from the XML reply; any exception in parsing or caching gives
     * status -2.
     */
    private Bundle parseResult(HttpResponse resp, long requestTime,String interval){
        Bundle ret = null;

        StockResultValues result = new StockResultValues();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // auto-detect the encoding from the stream
            parser.setInput(resp.getEntity().getContent(), null);// null is input encoding
            int eventType = parser.getEventType();
            // indx is shared by quote and point elements and counts the list entries filled so
            // far; it is checked against the list count at the end.
            int indx = 0;
            int eventCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // The result tag must come before list, because the list branch reads
                    // resultType; otherwise the null value throws and the reply becomes status -2.
                    if (name.equals("result")) {
                        result.resultType = parser.getAttributeValue("", "type");
                    } else if (name.equals("list")) {
                        // A missing or non-numeric count makes Integer.valueOf throw
                        // NumberFormatException, which ends in status -2.
                        eventCount = Integer.valueOf(parser.getAttributeValue("", "count"));
                        // For example, count="6000" is over MAX_POINT_NUMBER, so the IOException
                        // gives status -2 before any array is sized.
                        if (eventCount < 0 || eventCount > MAX_POINT_NUMBER) {
                            throw new IOException("Invalid list count: " + eventCount);
                        }
                        // Only getchart gets point arrays; any other type, getsymbol included,
                        // fills the quote arrays that fetch later reads quoteSymbol from.
                        if (result.resultType.equals("getchart")) {
                            result.pointCount = eventCount;
                            result.chartInterval = interval;
                            result.pointClose = new float[eventCount];
                            result.pointHigh = new float[eventCount];
                            result.pointLow = new float[eventCount];
                            result.pointOpen = new float[eventCount];
                            result.pointTimestamp = new long[eventCount];
                            result.pointVolume = new long[eventCount];
                        } else {
                            result.quoteCount = eventCount;
                            result.quoteName = new String[eventCount];
                            result.quoteSymbol = new String[eventCount];
                            result.quoteExchange = new String[eventCount];
                            result.quoteLink = new String[eventCount];
                            result.quoteMarketcap = new String[eventCount];
                            result.quotePrice = new float[eventCount];
                            result.quoteChange = new float[eventCount];
                            result.quoteChangepercent = new float[eventCount];
                            result.quoteHigh = new float[eventCount];
                            result.quoteLow = new float[eventCount];
                            result.quoteOpen = new float[eventCount];
                            result.quoteStatus = new int[eventCount];
                            result.quoteTimestamp = new long[eventCount];
                            result.quoteVolume = new long[eventCount];
                        }
                    } else if (name.equals("quote")) {
                        // On the matching end tag, getDepth equals the depth of the quote start
                        // tag, so this loop reads exactly the children of one quote. Text between
                        // the children has that depth too, so the loop ends only on an end tag.
                        // nextText leaves the parser on a child end tag one level deeper, so the
                        // loop continues.
                        int outerDepth = parser.getDepth();
                        int outerType = parser.next();
                        while (outerType != XmlPullParser.END_TAG || parser.getDepth() != outerDepth) {
                            if (outerType == XmlPullParser.START_TAG) {
                                name = parser.getName();
                                if (name.equals("name")) {
                                    result.quoteName[indx] = parser.nextText();
                                } else if (name.equals("symbol")) {
                                    result.quoteSymbol[indx] = parser.nextText();
                                } else if (name.equals("exchange")) {
                                    result.quoteExchange[indx] = parser.nextText();
                                } else if (name.equals("status")) {
                                    result.quoteStatus[indx] = getIntValue(parser.nextText());
                                } else if (name.equals("timestamp")) {
                                    result.quoteTimestamp[indx] = getLongValue(parser.nextText());
                                } else if (name.equals("price")) {
                                    result.quotePrice[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("change")) {
                                    result.quoteChange[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("changepercent")) {
                                    result.quoteChangepercent[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("open")) {
                                    result.quoteOpen[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("high")) {
                                    result.quoteHigh[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("low")) {
                                    result.quoteLow[indx] = getFloatValue(parser.nextText());
                                } else if (name.equals("volume")) {
                                    result.quoteVolume[indx] = getLongValue(parser.nextText());
                                } else if (name.equals("link")) {
                                    result.quoteLink[indx] = parser.nextText();
                                }
                            }
                            outerType = parser.next();
                        }
                        // Counted once per quote element even if some child fields are absent; a
                        // quote beyond the list count throws ArrayIndexOutOfBoundsException, and
                        // so does one before the list tag, giving status -2.
                        indx++;
                    }else if (name.equals("meta")) { //Chart meta data
                        // Uses the same depth-bounded loop as quote but does not advance indx,
                        // because there is one meta block per chart.
                        int outerDepth = parser.getDepth();
                        int outerType = parser.next();
                        while (outerType != XmlPullParser.END_TAG || parser.getDepth() != outerDepth) {
                            if (outerType == XmlPullParser.START_TAG) {
                                name = parser.getName();
                                if (name.equals("symbol")) {
                                    result.metaSymbol=parser.nextText();
                                } else if (name.equals("marketopen")) {
                                    result.metaMarketopen=getLongValue(parser.nextText());
                                } else if (name.equals("marketclose")) {
                                    result.metaMarketclose=getLongValue(parser.nextText());
                                } else if (name.equals("gmtoffset")) {
                                    result.metaGmtoffset=getLongValue(parser.nextText());
                                }
                            }
                            outerType = parser.next();
                        }
                    }else if(name.equals("point")){ //Chart data points
                        // For "point" tag, use the attribute value instead the value between the tags
                        // (between "<point...>" and "</point>") as the real value
                        result.pointClose[indx]=getFloatValue(parser.getAttributeValue("", "close"));
                        // getFloatValue catches only NumberFormatException, and Float.valueOf
                        // throws NullPointerException on null, so a point missing a float
                        // attribute ends in status -2; a missing timestamp or volume just reads as
                        // 0.
                        result.pointOpen[indx]=getFloatValue(parser.getAttributeValue("", "open"));
                        result.pointHigh[indx]=getFloatValue(parser.getAttributeValue("", "high"));
                        result.pointLow[indx]=getFloatValue(parser.getAttributeValue("", "low"));
                        result.pointTimestamp[indx]=getLongValue(parser.getAttributeValue("", "timestamp"));
                        result.pointVolume[indx]=getLongValue(parser.getAttributeValue("", "volume"));
                        indx++;
                    }
                    break;

                default:
                    break;
                }
                // After a quote or meta loop the parser sits on that element's end tag, so this
                // step moves past it.
                eventType = parser.next();
            } // End of while loop
            // eventCount stays 0 when the reply has no list tag or says count="0"; both give
            // status 2 whatever else the reply holds.
            if (eventCount == 0) {
                ret = StockService.generateBundle(2,requestTime, System.currentTimeMillis(),
                        null);// insert empty response
            } else if (indx != eventCount) { // Check if info number sync
                ret = StockService.generateBundle(-1,requestTime, System.currentTimeMillis(),
                        null);
            } else {
                ret = StockService.generateBundle(1, requestTime,
                        System.currentTimeMillis(), result);
                // The cache write is inside the try, so an exception there replaces this
                // successful bundle with status -2.
                updateCacheData(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            // Result conversion failure
            ret = StockService.generateBundle(-2,
                    requestTime, System.currentTimeMillis(), null);
        }
        return ret;
    }
    
    /**
     * Returns 0 when the text is not a number; for example, "12.5" gives 12.5 and "n/a" gives 0.
     */
    private float getFloatValue(String valueString) {
        float result = 0;
        try {
            result = Float.valueOf(valueString);
        } catch (NumberFormatException ex) {
           // Do nothing
        }
        return result;
     }

    /**
     * Returns 0 for null or non-numeric text, since Integer.valueOf throws NumberFormatException
     * for both.
     */
    private int getIntValue(String valueString) {
        int result = 0;
        try {
            result = Integer.valueOf(valueString);
        } catch (NumberFormatException ex) {
            // Do nothing
        }
        return result;
    }
    
   /**
    * Like getIntValue: null or non-numeric text yields 0.
    */
   private long getLongValue(String valueString) {
        long result = 0;
        try {
            result = Long.valueOf(valueString);
        } catch (NumberFormatException ex) {
            // Do nothing
        }
        return result;
   }
    /**
     * Returns null when the type is unknown, a required input is missing or the body cannot be
     * encoded; fetch reports that as status -3.
     */
    private HttpPost makeRequestFromParam(Bundle param) {
        StringBuilder xmlRequestBody = null;
        HttpPost request = null;
        // Every query is sent with id 0 and timestamp 0.
        String id = "0";
        String timeStamp = "0";
        String q=param.getString(PARAM.queryType.name());//q:query //type == queryType
        if(q != null) {
            if( q.equals("getquotes") ){
                String[] symbol=param.getStringArray(PARAM.symbolList.name());//symbol (s)
                if(symbol != null) {
                    xmlRequestBody = new StringBuilder();
                    xmlRequestBody.append("<list>");
                    for (int j = 0; j < symbol.length; j++) {
                        // String.valueOf turns a null entry into the text null, and htmlEncode
                        // escapes markup characters, so "AT&T" is sent as AT&amp;T.
                        xmlRequestBody.append("<symbol>").append(TextUtils.htmlEncode(String.valueOf(symbol[j]))).append("</symbol>");
                    }
                    xmlRequestBody.append("</list>");
                }
            } else if(q.equals("getsymbol")) {
                String phrase = param.getString(PARAM.phrase.name());
                if(phrase != null) {
                    xmlRequestBody = new StringBuilder();
                    // The phrase is user input; escape it for the XML body.
                    xmlRequestBody.append("<phrase>").append(TextUtils.htmlEncode(phrase)).append("</phrase>");
                    // A search always asks for at most 10 symbols, starting from the first.
                    xmlRequestBody.append("<count>").append(10).append("</count>");//maximum number of symbols
                    xmlRequestBody.append("<offset>").append(0).append("</offset>");//offset in the result-set
                }
            } else if (q.equals("getchart")) {
                String symbol = param.getString(PARAM.symbol.name());
                String interval = param.getString(PARAM.interval.name());
                if(symbol != null && interval != null) {
                    xmlRequestBody = new StringBuilder();
                    xmlRequestBody.append("<symbol>").append(TextUtils.htmlEncode(symbol)).append("</symbol>");
                    // The interval is sent as range, and the same string later names the chart
                    // cache file.
                    xmlRequestBody.append("<range>").append(TextUtils.htmlEncode(interval)).append("</range>");
                }
             }
        }
        if(xmlRequestBody != null) {
            // The host comes from the stock.server system property, with a fixed default when it
            // is unset.
            request=new HttpPost("http://" + System.getProperty("stock.server", "api.stock.example") + "/dgw?imei=TEST&apptype=finance&src=SOURCE_ID");
            request.setHeader("User-Agent", "curl/7.19.0 (i586-pc-mingw32msvc) libcurl/7.19.0 zlib/1.2.3");
            request.setHeader("Content-Type","text/xml");
            StringBuilder xmlRequestSet = new StringBuilder();
            // For a getsymbol query the full body is the XML declaration, a request element
            // carrying the constants, a query element with type="getsymbol", then phrase, count
            // and offset.
            xmlRequestSet.append("<?xml version=\"").append(XML_VERSION)
                .append("\" encoding=\"").append(XML_ENCODING).append("\"?>\n");
            xmlRequestSet.append("<request devtype=\"").append(DEV_TYPE).append("\" ")
                .append("deployver=\"").append(DEV_VER).append("\" ")
                .append("app=\"").append(APP_NAME).append("\" ")
                .append("appver=\"").append(APP_VER).append("\" ")
                .append("api=\"").append(API_NAME).append("\" ")
                .append("apiver=\"").append(API_VER).append("\" ")
                .append("acknotification=\"").append(ACK).append("\">\n<query id=\"").append(id)
                .append("\" timestamp=\"").append(timeStamp).append("\" ")
                .append("type=\"").append(q).append("\">\n");
            xmlRequestSet.append(xmlRequestBody).append("</query>\n</request>");
            try{
                // StringEntity's constructor declares UnsupportedEncodingException; if it is
                // thrown the request is dropped and null is returned.
                request.setEntity(new StringEntity(xmlRequestSet.toString()));
            } catch (UnsupportedEncodingException e) {
                request = null;
                Log.e(TAG, e.toString());
             }
        }
        return request;
    }
    
    /**
     * Stores a successful parse result: quotes go to the provider and charts go to a private file;
     * other result types are not stored.
     */
    private void updateCacheData(Bundle result) {
        // Cache data policies
        //    getquotes: Update data in the quote provider
        //    getchart: Write the points to a private file named <lowercased symbol>_<interval>
        String resultType=result.getString("resultType");
        if (resultType.equals("getquotes")) {
            int size=result.getInt("quoteCount");
            long timestamp=result.getLong("updateTime");
            String[] name=result.getStringArray("quoteName");
            String[] symbol=result.getStringArray("quoteSymbol");
            String[] link=result.getStringArray("quoteLink");
            float[] price=result.getFloatArray("quotePrice");
            float[] change=result.getFloatArray("quoteChange");
            float[] percent=result.getFloatArray("quoteChangepercent");
            float[] open=result.getFloatArray("quoteOpen");
            float[] high=result.getFloatArray("quoteHigh");
            float[] low=result.getFloatArray("quoteLow");
            long[] volume=result.getLongArray("quoteVolume");
            // size is quoteCount, which equals the length of every quote array built in
            // parseResult.
            for (int i = 0; i < size; i++) {
                ContentValues contentValue=new ContentValues();
                contentValue.put("_name", name[i]);
                contentValue.put("_link", link[i]);
                contentValue.put("_price", price[i]); 
                contentValue.put("_change", change[i]);
                contentValue.put("_percent", percent[i]); 
                contentValue.put("_open", open[i]);
                contentValue.put("_high", high[i]); 
                contentValue.put("_low", low[i]); 
                contentValue.put("_volume", volume[i]);
                contentValue.put("_updatetime", timestamp);
                // Rows are only updated, matched by _symbol; no row is inserted here, and
                // _updatetime takes the result's updateTime, not the quote's own timestamp.
                mContext.getContentResolver().update(StockProvider.QUOTES_URI, contentValue,
                    "_symbol=?", new String[] { String.valueOf(symbol[i]) });
            }
        } else if (resultType.equals("getchart")) {
            // Lowercased so that it matches readCacheData, which lowercases the requested symbol;
            // String.valueOf turns a missing symbol into the text null.
            String symbol=String.valueOf(result.getString("metaSymbol")).toLowerCase();
            String interval=result.getString("chartInterval");
            DataOutputStream os=null;
            try {
                // MODE_PRIVATE overwrites any earlier file of the same name; if opening fails,
                // nothing is written.
                os=new DataOutputStream(
                        (mContext.openFileOutput(symbol+"_"+interval, Context.MODE_PRIVATE)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(os!=null) {
                int pointCount=result.getInt("pointCount");
                long[] pointTimestamp=result.getLongArray("pointTimestamp");
                float[] pointClose=result.getFloatArray("pointClose");
                float[] pointHigh=result.getFloatArray("pointHigh");
                float[] pointLow=result.getFloatArray("pointLow");
                float[] pointOpen=result.getFloatArray("pointOpen");
                long[] pointVolume=result.getLongArray("pointVolume");
                try{
                    // Layout: an int count, a long write time, three long meta values, then for
                    // each point a long timestamp, four floats (close, high, low, open) and a long
                    // volume. That is 36 bytes plus 32 per point, so 100 points take 3236 bytes.
                    os.writeInt(pointCount);
                    os.writeLong(System.currentTimeMillis());
                    // MetaInfo
                    os.writeLong(result.getLong("metaMarketopen"));
                    os.writeLong(result.getLong("metaMarketclose"));
                    os.writeLong(result.getLong("metaGmtoffset"));
                    // PointInfo
                    for (int cnt = 0; cnt < pointCount; cnt++) {
                        os.writeLong(pointTimestamp[cnt]);
                        os.writeFloat(pointClose[cnt]);
                        os.writeFloat(pointHigh[cnt]);
                        os.writeFloat(pointLow[cnt]); 
                        os.writeFloat(pointOpen[cnt]); 
                        os.writeLong(pointVolume[cnt]); 
                    }
                }catch (Exception e) {
                    // A write failure can leave a partial file; a later read then hits the end of
                    // the file, and readCacheData reports status 2.
                    e.printStackTrace();
                } finally {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Only chart queries are cached here; for any other type it returns null, and fetch goes to
     * the network.
     */
    private Bundle readCacheData(long cacheTime, Bundle param) {     
        Bundle ret=null;
        String resultType=param.getString(PARAM.queryType.name());
        StockResultValues result=new StockResultValues();
                
        if (resultType.equals("getchart")) {
            // The file name is built the same way as in updateCacheData: lowercased symbol, an
            // underscore, then the interval.
            String symbol=param.getString(PARAM.symbol.name()).toLowerCase();
            String interval=param.getString(PARAM.interval.name());
            DataInputStream is=null;
            
            try {
                is=new DataInputStream(
                        (mContext.openFileInput(symbol+"_"+interval)));
                result.resultType = resultType;
                // Fields must be read in exactly the order updateCacheData writes them; any change
                // to one side must be made on the other too.
                result.pointCount = is.readInt();
                result.resultTimestamp = is.readLong();
                result.metaMarketopen = is.readLong();
                result.metaMarketclose = is.readLong();
                result.metaGmtoffset = is.readLong();
                result.chartInterval = interval;
                // The symbol is taken from the request in lowercase, not from the file, which does
                // not store it.
                result.metaSymbol = symbol;
                // A file claiming more points is read only up to 5000, and the rest is ignored; a
                // negative count throws NegativeArraySizeException and gives status 2.
                if (result.pointCount > MAX_POINT_NUMBER) {
                    result.pointCount = MAX_POINT_NUMBER;
                }
                result.pointClose = new float[result.pointCount];
                result.pointHigh = new float[result.pointCount];
                result.pointLow = new float[result.pointCount];
                result.pointOpen = new float[result.pointCount];
                result.pointTimestamp = new long[result.pointCount];
                result.pointVolume = new long[result.pointCount];
                // PointInfo
                for (int cnt = 0; cnt < result.pointCount; cnt++) {
                    result.pointTimestamp[cnt] = is.readLong();
                    result.pointClose[cnt] = is.readFloat();
                    result.pointHigh[cnt] = is.readFloat();
                    result.pointLow[cnt] = is.readFloat();
                    result.pointOpen[cnt] = is.readFloat();
                    result.pointVolume[cnt] = is.readLong();
                }

                // Passes the stored write time where fresh results pass the current time.
                ret = StockService.generateBundle(1,
                        param.getLong(PARAM.requestTime.name()), result.resultTimestamp, result);
            }catch (Exception e) {
                // Missing or unreadable cache: empty response
                ret = StockService.generateBundle(2,
                        param.getLong(PARAM.requestTime.name()), System.currentTimeMillis(),null);
            } finally {
                try {
                    // is stays null when the file could not be opened, so it is closed only if it
                    // was opened.
                    if (is != null) is.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return ret;
    }
}
