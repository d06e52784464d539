/*
 * Base class for the integration tests. Before each test the match, team and league tables and the
 * served pages are emptied and the three strategies are made to exist; tests then build their data
 * with team(), match() and page(). A local HttpServer, started once per JVM, answers each path
 * with the page stored for it. url() turns a path into the address the scraper fetches.
 */
package com.api.BetStrat;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.repository.LeagueRepository;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * One Spring context for all test classes, emptied before each test, and results pages served by
 * a JDK HttpServer on this machine.
 */
@SpringBootTest
public abstract class BetStratTest {

    @Autowired
    protected LeagueRepository leagueRepository;
    @Autowired
    protected TeamRepository teamRepository;
    @Autowired
    protected MatchRepository matchRepository;
    @Autowired
    protected StrategyRepository strategyRepository;
    @Autowired
    protected MatchService matchService;

    // path -> page; a path without a page answers 500
    private static final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Started in the static initializer, so every subclass shares one server and one port.
     */
    private static final HttpServer server = startServer();

    @BeforeEach
    void emptyDatabase() {
        // Matches are deleted first because they hold the team_id foreign key; teams hold
        // strategy_id, so strategies are never deleted.
        matchRepository.deleteAll();
        teamRepository.deleteAll();
        leagueRepository.deleteAll();
        // Without this, a page from an earlier test would answer where a test expects a 500.
        pages.clear();
        // strategy ids 1 DrawFibo, 2 EuroHandicap, 3 DrawsHunter
        if (strategyRepository.count() == 0) {
            // The strategies are created only once, so the ids listed above hold only if the
            // identity column starts at 1 in the fresh database.
            for (String name : List.of("DrawFibo", "EuroHandicap", "DrawsHunter")) {
                Strategy strategy = new Strategy();
                strategy.setName(name);
                strategyRepository.save(strategy);
            }
        }
    }

    /**
     * Saves a team with initial stake 1 and page /team/<name>; the strategy id must exist, or
     * orElseThrow fails.
     */
    protected Team team(String name, long strategyId, boolean admin, double balance) {
        Team team = new Team();
        team.setName(name);
        team.setStrategyId(strategyRepository.findById(strategyId).orElseThrow());
        team.setAdmin(admin);
        team.setInitialStake(1);
        team.setBalance(balance);
        team.setUrl(url("/team/" + name));
        return teamRepository.save(team);
    }

    /**
     * The home team is always the team and the away team is always Rival, with stake 2 at odd 3.2,
     * so a won bet nets 4.4.
     */
    protected Match match(Team team, Date date, int seqLevel, String ftResult, double balance) {
        Match match = new Match();
        match.setTeamId(team);
        match.setHomeTeam(team.getName());
        match.setAwayTeam("Rival");
        match.setDate(date);
        match.setSeason("2026-27");
        match.setSeqLevel(seqLevel);
        match.setStake(2);
        match.setOdd(3.2);
        match.setFTresult(ftResult);
        match.setBalance(balance);
        return matchRepository.save(match);
    }

    /**
     * Fractions are allowed: 0.05 days is 4,320,000 ms, or 72 minutes. Negative values lie in the
     * past.
     */
    protected static Date daysFromNow(double days) {
        return new Date(System.currentTimeMillis() + (long) (days * 86_400_000));
    }

    /** Serves at path a results table; each row is date, season, home, away, score. */
    protected static void page(String path, Object[]... rows) {
        // The header row has no td cells, so the scraper's five-cell filter drops it.
        StringBuilder html = new StringBuilder("<table><tr><th>Date</th></tr>");
        for (Object[] row : rows) {
            // row[0] must be a Date; it is written in the pattern the scraper parses, and its
            // seconds are cut off.
            html.append("<tr><td>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(row[0]));
            for (int i = 1; i < row.length; i++) {
                html.append("</td><td>").append(row[i]);
            }
            html.append("</td></tr>");
        }
        // put replaces any earlier page at the same path, which TasksTest uses to change a
        // league's page between runs.
        pages.put(path, html.append("</table>").toString());
    }

    protected static String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static HttpServer startServer() {
        try {
            // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A single context at "/" serves every path. The handler reads pages on the server's
            // thread rather than the test thread, hence the concurrent map.
            httpServer.createContext("/", exchange -> {
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = (page == null ? "error" : page).getBytes(StandardCharsets.UTF_8);
                // By default Jsoup refuses responses whose content type is not HTML or XML.
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // A 500 makes Jsoup throw an IOException, which the scraper turns into
                // InternalServerErrorException. The length is given in bytes, not characters.
                exchange.sendResponseHeaders(page == null ? 500 : 200, body.length);
                // Closing the body stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            httpServer.start();
            return httpServer;
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is wrapped.
            throw new UncheckedIOException(e);
        }
    }

}
