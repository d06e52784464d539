// Stand-in for the football results sites that the service reads, which can't be reached from here.
// It serves, on this machine, pages in the one format that ScrappingService reads, made from a CSV
// file (header league,season,date,home,away,score) that is read again on each request:
//   GET /league/{name}  the rows of that league
//   GET /team/{name}    the rows where that team is home or away
// Start: java stubs/FootballSite.java [port] [csv]   (defaults 8090 and stubs/matches.csv)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class FootballSite {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path csv = Path.of(args.length > 1 ? args[1] : "stubs/matches.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(exchange, csv));
        server.start();
        System.out.println("FootballSite on http://localhost:" + port + "/ serving " + csv);
    }

    private static void serve(HttpExchange exchange, Path csv) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/", 3);
        String name = path.length == 3 ? URLDecoder.decode(path[2], StandardCharsets.UTF_8) : "";
        // columns: 0 league, 1 season, 2 date, 3 home, 4 away, 5 score
        List<String[]> rows = Files.readAllLines(csv, StandardCharsets.UTF_8).stream().skip(1)
                .filter(line -> !line.isBlank())
                .map(line -> line.split(",", -1))
                .filter(row -> path.length == 3 && (path[1].equals("league") && row[0].equals(name)
                        || path[1].equals("team") && (row[3].equals(name) || row[4].equals(name))))
                .collect(Collectors.toList());
        StringBuilder page = new StringBuilder("<html><body><table>\n"
                + "<tr><th>Date</th><th>Season</th><th>Home</th><th>Away</th><th>Score</th></tr>\n");
        for (String[] row : rows) {
            page.append("<tr><td>").append(row[2]).append("</td><td>").append(row[1])
                    .append("</td><td>").append(row[3]).append("</td><td>").append(row[4])
                    .append("</td><td>").append(row[5]).append("</td></tr>\n");
        }
        byte[] body = page.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(rows.isEmpty() ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
