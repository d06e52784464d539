/*
 * At 02:30 and 18:30 Lisbon time, fills in full-time results for stored matches that still have
 * none. For each match whose date has passed, the scraper's score is converted according to the
 * team's strategy id. Ids 1 and 3 give a 1/X/2 outcome, and id 2 gives a goal difference seen from
 * the team's side. The value is set on the match and passed to the matching MatchService update. A
 * match that fails along the way is logged and left for the next run.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.service.ScrappingService;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdateFinalResultTask implements Runnable {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(UpdateFinalResultTask.class);
    private final MatchRepository matchRepository;

    @Autowired
    private MatchService matchService;


    @Autowired
    public UpdateFinalResultTask(MatchRepository matchRepository) {
        this.matchRepository = matchRepository;
    }

    @Override
    @Scheduled(cron = "0 30 2,18 ? * *", zone = "Europe/Lisbon")
    public void run() {

        System.gc();
        LOGGER.info("UpdateFinalResultTask() at " + Instant.now().toString());

        ScrappingService scrappingService = new ScrappingService();
        // get all matches in which FTResult is NULL
        List<Match> outdatedMatches = matchRepository.findAll().stream()
                .filter(ft -> (ft).getFTresult() == null)
                .collect(Collectors.toList());

        String charResult;
        // today date
        Date today = new Date();

        for (Match m : outdatedMatches) {

            // trying to catch HTTP 500
            try {
                // check if the Date of the Match has passed
                if (m.getDate().before(today)) {
                    // DrawFibo strategy
                    if (1 == m.getTeamId().getStrategyId().getId()) {
                        charResult =
                                convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        m.setFTresult(charResult);
                        matchService.updateDrawFiboMatchFTResult(m.getId(), charResult);
                        // EuroHandicap strategy
                    } else if (2 == m.getTeamId().getStrategyId().getId()) {
                        charResult =
                                convertFTResultToGoalDifference(
                                        m,
                                        scrappingService.getFTResultOrchestrator(m));
                        m.setFTresult(charResult);
                        matchService.updateEuroHandicapMatchFTResult(m.getId(), charResult);
                        // DrawHunter strategy
                    } else if (3 == m.getTeamId().getStrategyId().getId()) {
                        charResult =
                                convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        m.setFTresult(charResult);
                        matchService.updateDrawsHunterMatchFTResult(m.getId(), charResult);
                    }
                }
            } catch (InternalServerErrorException | NumberFormatException | IndexOutOfBoundsException e) {
                // The match keeps a null result, so it is retried on the next run; a score that
                // can't be read, e.g. of a postponed match, leaves the other matches to go on.
                LOGGER.debug(e.getMessage());
            } catch (NullPointerException e) {
                LOGGER.debug(e.getMessage());
            }

        }
    }

    /**
     * Reads the text before the first space as the home score and the text after the last space as
     * the away score, so "2 - 1" gives 2 and 1 and returns "1". An empty string returns "-".
     * Non-numeric text throws NumberFormatException, and text with no space throws
     * StringIndexOutOfBoundsException; both are caught in run.
     */
    private String convertFTResultTo1x2(final String ftResult) {

        if (ftResult.equals("")) {
            return "-";
        }

        int homeScore = Integer.parseInt(ftResult.substring(0, ftResult.indexOf(" ")));
        int awayScore = Integer.parseInt(ftResult.substring(ftResult.lastIndexOf(" ") + 1));

        if (homeScore > awayScore) return "1";
        if (homeScore < awayScore) return "2";
        if (homeScore == awayScore) return "X";
        return "-";
    }

    /**
     * Parses the score the same way, then takes the difference from the side of the match's own
     * team, found by comparing its name with the home-team name. "1 - 3" with the team away
     * returns "+2", a draw returns "0", and a 0 - 2 home defeat returns "-2".
     */
    private String convertFTResultToGoalDifference(final Match match,
                                                   final String ftResult) {

        if (ftResult.equals("")) {
            return "-";
        }

        int homeScore = Integer.parseInt(ftResult.substring(0, ftResult.indexOf(" ")));
        int awayScore = Integer.parseInt(ftResult.substring(ftResult.lastIndexOf(" ") + 1));

        if (match.getHomeTeam().equals(match.getTeamId().getName())) {
            // Only margins of 1 and 2 get a plus sign, so a 3-goal win returns "3", which
            // NextMatchTask does not treat as a reset.
            if (homeScore - awayScore == 1) {
                return "+1";
            } else if (homeScore - awayScore == 2) {
                return "+2";
            } else {
                return String.valueOf(homeScore - awayScore);
            }
        } else {
            if (awayScore - homeScore == 1) {
                return "+1";
            } else if (awayScore - homeScore == 2) {
                return "+2";
            } else {
                return String.valueOf(awayScore - homeScore);
            }
        }
    }

}
