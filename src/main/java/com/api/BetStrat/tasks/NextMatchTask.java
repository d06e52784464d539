/*
 * At 08:00 and 20:00 Lisbon time, rebuilds the shared list of upcoming matches for teams flagged
 * admin. For each team the scraper returns its next match and the number of matches it has left to
 * play. That count is saved on the team. A match that falls today or in the next two days gets a
 * sequence level from the team's latest stored match and joins the list. Afterwards, matches that
 * share a home-team name get one name lengthened by its last letter, so the entries differ.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NextMatchTask implements Runnable {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(NextMatchTask.class);
    private final TeamRepository teamRepository;
    private final MatchRepository matchRepository;
    private final StrategyRepository strategyRepository;

    /**
     * This list is static and shared, and each run clears it and refills it only with matches
     * inside the three-day window.
     */
    public static List<Match> nextMatches = new ArrayList<>();


    @Autowired
    public NextMatchTask(TeamRepository teamRepository,
                         MatchRepository matchRepository,
                         StrategyRepository strategyRepository) {
        this.teamRepository = teamRepository;
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
    }

    @Override
    @Scheduled(cron = "0 0 8,20 ? * *", zone = "Europe/Lisbon")
    public void run() throws NoNextMatchException {
        System.gc();
        LOGGER.info("NextMatchTask() at " + Instant.now().toString());

        nextMatches.clear();

        // today date
        Date today = new Date();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(today);
        // Today's date is taken in the JVM default zone, the same zone used for the match date
        // below, so whole days are compared.
        LocalDate todayDate = LocalDate.ofInstant(todayCalendar.toInstant(), todayCalendar.getTimeZone().toZoneId());

        // get all enabled teams
        List<Team> teams = teamRepository.findAll().stream()
                .filter(active -> (active.isAdmin()))
                .collect(Collectors.toList());

        ScrappingService scrappingService = new ScrappingService();


        for ( Team team: teams ) {

            LOGGER.info("geting Next Match for " + team.getName());
            Calendar nextMatchCalendar = Calendar.getInstance();
            // A null result means no next match was found. Otherwise element 0 is the Match and
            // element 1 the Integer count of matches left, as the casts below expect.
            ArrayList<Object> nextMatchOrchestratorResultList = scrappingService.getNextMatchOrchestrator(team);
            if (nextMatchOrchestratorResultList == null){
                LOGGER.debug("No Next Match found for " + team.getName());
                continue;
            }
            Match nextMatch = (Match) nextMatchOrchestratorResultList.get(0);
            // Calendar days are compared below, so the window also spans the year change. The match
            // qualifies when its day is today, tomorrow or the day after.
            nextMatchCalendar.setTime(nextMatch.getDate());

            // The count is saved for every team with a next match, even when that match falls
            // outside the window.
            team.setNumMatchesToPlay((Integer) nextMatchOrchestratorResultList.get(1));
            // update num matches to play on base de dados
            teamRepository.save(team);

            // check if the match is today, tomorrow or the day after
            LocalDate nextMatchDate = LocalDate.ofInstant(nextMatchCalendar.toInstant(), nextMatchCalendar.getTimeZone().toZoneId());
            if (todayDate.equals(nextMatchDate)
            || todayDate.plusDays(1).equals(nextMatchDate)
            || todayDate.plusDays(2).equals(nextMatchDate)) {

                List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
                // sort matchesByTeam by date
                Collections.sort(matchesByTeam, new SortByDate());
                Match lastMatch = null;
                // get match sequence level
                if(matchesByTeam.size() != 0){
                    try {
                        lastMatch = matchesByTeam.get(matchesByTeam.size()-1);

                        // A result of "X", "+1" or "+2" restarts the sequence at level 1, and any
                        // other result raises it by one. For example, a last match at level 3 with
                        // result "1" gives level 4. These strings are the ones
                        // UpdateFinalResultTask writes.
                        if (lastMatch.getFTresult().equals("X") || lastMatch.getFTresult().equals("+1") || lastMatch.getFTresult().equals("+2")) {
                            nextMatch.setSeqLevel(1);
                        } else {
                            nextMatch.setSeqLevel(lastMatch.getSeqLevel() + 1);
                        }
                    }catch (NullPointerException e){
                        LOGGER.debug(e.getMessage());
                    }
                }else {
                    nextMatch.setSeqLevel(1);
                }

                nextMatches.add(nextMatch);
            }
        }


        // disambiguate matches that share the same home team name
        Map<String, List<Match>> matchesByHomeTeam = nextMatches.stream()
                .collect(Collectors.groupingBy(Match::getHomeTeam));

        for (Map.Entry<String, List<Match>> mapEntry : matchesByHomeTeam.entrySet()) {
            // Groups with more than one entry are matches whose home-team names are identical.
            if (mapEntry.getValue().size() > 1 ) {
                // collect the matches with this home team
                List<Match> matches = nextMatches.stream().filter(m -> m.getHomeTeam().equals(mapEntry.getKey()))
                        .collect(Collectors.toList());
                Match match1 = matches.get(0);
                Match match2 = matches.get(1);
                // With home "Porto" and away "Braga": if match1 belongs to the home team, match1's
                // away name becomes "Bragaa" and match2's home name becomes "Portoo". Otherwise
                // match1's home name and match2's away name get the extra letter.
                if (match1.getTeamId().getName().equals(mapEntry.getKey())) {
                    String awayTeam = match1.getAwayTeam();
                    match1.setAwayTeam(awayTeam + awayTeam.substring(awayTeam.length() -1));
                    match2.setHomeTeam(mapEntry.getKey() + mapEntry.getKey().substring(mapEntry.getKey().length() -1));
                } else {
                    match1.setHomeTeam(mapEntry.getKey() + mapEntry.getKey().substring(mapEntry.getKey().length() -1));
                    String awayTeam = match2.getAwayTeam();
                    match2.setAwayTeam(awayTeam + awayTeam.substring(awayTeam.length() -1));
                }
            }
        }


    }

    /**
     * Matches are compared only by date, so equal dates keep their stored order, since
     * Collections.sort is stable.
     */
    static class SortByDate implements Comparator<Match>
    {
        // Used for sorting in ascending order of
        // date
        @Override
        public int compare(Match a, Match b)
        {
            return a.getDate().compareTo(b.getDate());
        }
    }

}
