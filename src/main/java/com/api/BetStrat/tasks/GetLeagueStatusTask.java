/*
 * Every day at 03:00 Lisbon time, rebuilds one shared static list of teams whose current run of
 * matches without a draw has reached five. It loads the leagues flagged admin, asks a new
 * ScrappingService for each league's team status, and keeps only the teams at or over that
 * threshold.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.DTO.TeamDTO;
import com.api.BetStrat.entity.League;
import com.api.BetStrat.repository.LeagueRepository;
import com.api.BetStrat.service.ScrappingService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class GetLeagueStatusTask implements Runnable {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(GetLeagueStatusTask.class);
    private final LeagueRepository leagueRepository;

    /**
     * Other code reads this through the class; each run clears it first, so while a run is going
     * it holds only the leagues processed so far.
     */
    public static List<TeamDTO> currentLeaguesTeamsStatus = new ArrayList<>();


    @Autowired
    public GetLeagueStatusTask(LeagueRepository leagueRepository) {
        this.leagueRepository = leagueRepository;
    }

    @Override
    @Scheduled(cron = "0 0 3 ? * *", zone = "Europe/Lisbon")
    public void run() {

        System.gc();
        LOGGER.info("GetLeagueStatusTask() at " + Instant.now().toString());

        // CLEAR
        currentLeaguesTeamsStatus.clear();

        // get all enabled leagues
        List<League> leagues = leagueRepository.findAll().stream()
                .filter(active -> (active.isAdmin()))
                .collect(Collectors.toList());



        ScrappingService scrappingService = new ScrappingService();


        for (League league: leagues) {

            LOGGER.info("getting League Status info for " + league.toString());
            List<TeamDTO> leagueStatusInfoFCStats =
                    scrappingService.getLeagueStatusInfoFCStats(league, leagueRepository);
            // The threshold is inclusive: a team with a sequence of 5 is kept and one with 4 is
            // dropped.
            List<TeamDTO> filteredTeams = leagueStatusInfoFCStats.stream()
                    .filter(t -> t.getNoDrawsCurrentSequence() >= 5)
                    .collect(Collectors.toList());

            // Teams from all leagues go into one list, in the order the leagues were loaded.
            currentLeaguesTeamsStatus.addAll(filteredTeams);
        }

     }

}
