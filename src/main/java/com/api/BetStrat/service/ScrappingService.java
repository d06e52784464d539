package com.api.BetStrat.service;

import com.api.BetStrat.DTO.TeamDTO;
import com.api.BetStrat.entity.League;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.LeagueRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads results pages: a table whose data rows hold five cells, date ("yyyy-MM-dd HH:mm"),
 * season, home team, away team and score ("2 - 1", empty while not played).
 */
public class ScrappingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScrappingService.class);
    private static final int DATE = 0, SEASON = 1, HOME = 2, AWAY = 3, SCORE = 4;

    /**
     * For every team of the league's played matches, how many of them, counting back from its
     * latest, come after its last draw.
     */
    public List<TeamDTO> getLeagueStatusInfoFCStats(League league, LeagueRepository leagueRepository) {
        List<List<String>> playedRows = getRows(league.getUrl()).stream()
                .filter(row -> !row.get(SCORE).isEmpty())
                .sorted(Comparator.comparing(row -> row.get(DATE)))
                .collect(Collectors.toList());
        Map<String, Integer> noDrawsSequences = new LinkedHashMap<>();
        for (List<String> row : playedRows) {
            String score = row.get(SCORE);
            boolean draw = Integer.parseInt(score.substring(0, score.indexOf(" ")))
                    == Integer.parseInt(score.substring(score.lastIndexOf(" ") + 1));
            for (String team : row.subList(HOME, AWAY + 1)) {
                noDrawsSequences.put(team, draw ? 0 : noDrawsSequences.getOrDefault(team, 0) + 1);
            }
        }
        return noDrawsSequences.entrySet().stream()
                .map(entry -> new TeamDTO(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Null when the team's page can't be read or has no unplayed match after now; otherwise the
     * earliest such match and the number of unplayed matches on the page.
     */
    public ArrayList<Object> getNextMatchOrchestrator(Team team) {
        List<List<String>> rowsToPlay;
        try {
            rowsToPlay = getRows(team.getUrl()).stream()
                    .filter(row -> row.get(SCORE).isEmpty())
                    .collect(Collectors.toList());
        } catch (InternalServerErrorException e) {
            LOGGER.debug(e.getMessage());
            return null;
        }
        Date now = new Date();
        List<String> nextRow = rowsToPlay.stream()
                .filter(row -> parseDate(row.get(DATE)).after(now))
                .min(Comparator.comparing(row -> row.get(DATE)))
                .orElse(null);
        if (nextRow == null) {
            return null;
        }
        Match nextMatch = new Match();
        nextMatch.setTeamId(team);
        nextMatch.setDate(parseDate(nextRow.get(DATE)));
        nextMatch.setSeason(nextRow.get(SEASON));
        nextMatch.setHomeTeam(nextRow.get(HOME));
        nextMatch.setAwayTeam(nextRow.get(AWAY));
        ArrayList<Object> result = new ArrayList<>();
        result.add(nextMatch);
        result.add(rowsToPlay.size());
        return result;
    }

    /**
     * The score of the match's row on its team's page, as written ("2 - 1"), or "" when it has
     * none yet or the row is not there.
     */
    public String getFTResultOrchestrator(Match match) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(match.getDate());
        return getRows(match.getTeamId().getUrl()).stream()
                .filter(row -> row.get(DATE).startsWith(day)
                        && row.get(HOME).equals(match.getHomeTeam())
                        && row.get(AWAY).equals(match.getAwayTeam()))
                .map(row -> row.get(SCORE))
                .findFirst()
                .orElse("");
    }

    private List<List<String>> getRows(String url) {
        try {
            return Jsoup.connect(url).get().select("tr").stream()
                    .map(tr -> tr.select("td").stream().map(Element::text).collect(Collectors.toList()))
                    .filter(cells -> cells.size() == 5)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new InternalServerErrorException("Error reading " + url + ": " + e.getMessage());
        }
    }

    private static Date parseDate(String text) {
        LocalDateTime dateTime = LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

}
