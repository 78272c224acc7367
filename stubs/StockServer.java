/*
 * Stand-in for the quote server (api.stock.example), which can't be had here. It answers the
 * app's POST /dgw requests with quotes, symbol searches and charts computed from stocks.csv
 * beside it. Run from the project's folder: java stubs/StockServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Loads stocks.csv from the stubs folder into STOCKS, where a four-field line defines a stock and
 * every other line appends a day to a stock defined earlier, so the last day in file order counts
 * as the latest. It then serves /dgw: handle parses the body as XML, reads the type attribute of
 * the first query element, and passes that element's text fields to quotes, symbols or chart. Each
 * of these builds a response, result and list envelope through result, and any exception becomes a
 * 400 carrying the exception text. Quotes report the last day and its change from the day before.
 * Chart keeps the days after a date counted back from the last date by a range such as 5d, 3m or
 * 1y.
 */
public class StockServer {
    record Stock(String symbol, String name, String exchange, long gmtoffset, List<Day> days) {}

    record Day(LocalDate date, String open, String high, String low, String close, long volume) {
        long timestamp() {
            return date.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        }
    }

    private static final Map<String, Stock> STOCKS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "stocks.csv"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            if (f.length == 4) {
                STOCKS.put(f[0], new Stock(f[0], f[1], f[2], Long.parseLong(f[3]), new ArrayList<>()));
            } else {
                STOCKS.get(f[0]).days().add(new Day(LocalDate.parse(f[1]), f[2], f[3], f[4], f[5],
                        Long.parseLong(f[6])));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/dgw", StockServer::handle);
        server.start();
        System.out.println("StockServer on port " + args[0] + " with " + STOCKS.keySet());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            String type = request.getElementsByTagName("query").item(0).getAttributes()
                    .getNamedItem("type").getTextContent();
            body = switch (type) {
                case "getquotes" -> quotes(texts(request, "symbol"));
                case "getsymbol" -> symbols(texts(request, "phrase").get(0),
                        Integer.parseInt(texts(request, "count").get(0)),
                        Integer.parseInt(texts(request, "offset").get(0)));
                case "getchart" -> chart(texts(request, "symbol").get(0), texts(request, "range").get(0));
                default -> throw new IllegalArgumentException("unknown query type " + type);
            };
        } catch (Exception e) {
            code = 400;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> texts(Document request, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = request.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    private static String quotes(List<String> symbols) {
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String symbol : symbols) {
            Stock stock = STOCKS.get(symbol.toLowerCase(Locale.ROOT));
            if (stock == null) {
                continue;
            }
            List<Day> days = stock.days();
            Day last = days.get(days.size() - 1);
            double close = Double.parseDouble(last.close());
            double previous = days.size() > 1 ? Double.parseDouble(days.get(days.size() - 2).close()) : close;
            list.append("<quote>").append(describe(stock))
                    .append(element("timestamp", last.timestamp()))
                    .append(element("price", last.close()))
                    .append(element("change", format(close - previous)))
                    .append(element("changepercent", format((close - previous) * 100 / previous)))
                    .append(element("open", last.open()))
                    .append(element("high", last.high()))
                    .append(element("low", last.low()))
                    .append(element("volume", last.volume()))
                    .append("</quote>");
            count++;
        }
        return result("getquotes", "", count, list);
    }

    private static String symbols(String phrase, int max, int offset) {
        String wanted = phrase.toLowerCase(Locale.ROOT);
        StringBuilder list = new StringBuilder();
        int matched = 0;
        int count = 0;
        for (Stock stock : STOCKS.values()) {
            if (!stock.symbol().contains(wanted) && !stock.name().toLowerCase(Locale.ROOT).contains(wanted)) {
                continue;
            }
            if (matched++ >= offset && count < max) {
                list.append("<quote>").append(describe(stock)).append("</quote>");
                count++;
            }
        }
        return result("getsymbol", "", count, list);
    }

    private static String chart(String symbol, String range) {
        Stock stock = STOCKS.get(symbol.toLowerCase(Locale.ROOT));
        if (stock == null) {
            return result("getchart", "", 0, new StringBuilder());
        }
        List<Day> days = stock.days();
        Day last = days.get(days.size() - 1);
        int amount = Integer.parseInt(range.substring(0, range.length() - 1));
        LocalDate from = switch (range.charAt(range.length() - 1)) {
            case 'd' -> last.date().minusDays(amount);
            case 'm' -> last.date().minusMonths(amount);
            case 'y' -> last.date().minusYears(amount);
            default -> throw new IllegalArgumentException("unknown range " + range);
        };
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Day day : days) {
            if (day.date().isAfter(from)) {
                list.append(String.format(Locale.ROOT,
                        "<point timestamp=\"%d\" open=\"%s\" high=\"%s\" low=\"%s\" close=\"%s\" volume=\"%d\"/>",
                        day.timestamp(), day.open(), day.high(), day.low(), day.close(), day.volume()));
                count++;
            }
        }
        // The market is open from 9:30 to 16:00 at the exchange, on the last day of the data.
        long midnight = last.timestamp() - stock.gmtoffset();
        String meta = "<meta>" + element("symbol", stock.symbol())
                + element("marketopen", midnight + 9 * 3600 + 1800)
                + element("marketclose", midnight + 16 * 3600)
                + element("gmtoffset", stock.gmtoffset()) + "</meta>";
        return result("getchart", meta, count, list);
    }

    private static String describe(Stock stock) {
        return element("name", stock.name()) + element("symbol", stock.symbol())
                + element("exchange", stock.exchange());
    }

    private static String result(String type, String meta, int count, StringBuilder list) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result type=\"" + type + "\">" + meta
                + "<list count=\"" + count + "\">" + list + "</list></result></response>";
    }

    private static String element(String tag, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
