/*
 * Runs the three scheduled tasks directly through run(), against pages served by BetStratTest, and
 * checks what they store. It covers the cron expressions the tasks are scheduled with and the
 * static list of league teams on long runs without a draw. It also covers the static list of next
 * matches of admin teams with their sequence levels and counts of unplayed matches, and the final
 * results and balances of past matches.
 */
package com.api.BetStrat.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.api.BetStrat.BetStratTest;
import com.api.BetStrat.DTO.TeamDTO;
import com.api.BetStrat.entity.League;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class TasksTest extends BetStratTest {

    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private GetLeagueStatusTask getLeagueStatusTask;
    @Autowired
    private NextMatchTask nextMatchTask;
    @Autowired
    private UpdateFinalResultTask updateFinalResultTask;

    @Test
    void tasksAreScheduled() {
        // The cast assumes every registered task is a CronTask.
        Set<String> crons = scheduledTaskHolder.getScheduledTasks().stream()
                .map(task -> ((CronTask) task.getTask()).getExpression())
                .collect(Collectors.toSet());
        // Spring cron fields are seconds, minutes, hours, day of month, month and day of week, so
        // "0 30 2,18 ? * *" runs daily at 2:30 and 18:30. As a set, order does not matter.
        assertEquals(Set.of("0 0 3 ? * *", "0 0 8,20 ? * *", "0 30 2,18 ? * *"), crons);
    }

    /**
     * Saves a league whose page is /league/<name>.
     */
    private void league(String name, boolean admin) {
        League league = new League();
        league.setName(name);
        league.setUrl(url("/league/" + name));
        league.setAdmin(admin);
        leagueRepository.save(league);
    }

    @Test
    void leagueStatusKeepsLongSequencesWithoutDraw() {
        // the other league has no page: reading it would fail the run
        league("Liga", true);
        league("Segunda", false);
        // Sorted by date, the 1-1 draw sets Porto and Braga to 0. After it, Porto plays five
        // undrawn matches, Braga four and Sporting one, and the unscored future row is skipped.
        page("/league/Liga",
                new Object[] {daysFromNow(-7), "2026-27", "Porto", "Braga", "1 - 1"},
                new Object[] {daysFromNow(-6), "2026-27", "Porto", "Braga", "2 - 0"},
                new Object[] {daysFromNow(-5), "2026-27", "Braga", "Porto", "0 - 1"},
                new Object[] {daysFromNow(-4), "2026-27", "Porto", "Braga", "3 - 1"},
                new Object[] {daysFromNow(-3), "2026-27", "Braga", "Porto", "1 - 2"},
                new Object[] {daysFromNow(-2), "2026-27", "Porto", "Sporting", "1 - 0"},
                new Object[] {daysFromNow(1), "2026-27", "Porto", "Braga", ""});

        getLeagueStatusTask.run();
        // Only Porto's 5 is kept; Braga's 4 and Sporting's 1 are dropped.
        assertEquals(Map.of("Porto", 5), GetLeagueStatusTask.currentLeaguesTeamsStatus.stream()
                .collect(Collectors.toMap(TeamDTO::getName, TeamDTO::getNoDrawsCurrentSequence)));

        // The page is replaced by a single 0-0 draw, which puts both teams at 0.
        page("/league/Liga", new Object[] {daysFromNow(-1), "2026-27", "Porto", "Braga", "0 - 0"});
        getLeagueStatusTask.run();
        // The second run replaces the list rather than adding to it.
        assertEquals(0, GetLeagueStatusTask.currentLeaguesTeamsStatus.size());
    }

    @Test
    void nextMatchesOfAdminTeamsWithTheirLevels() {
        // Porto, Benfica and Braga are admin teams of strategies 1 and 3. Sporting is not admin,
        // and Vitoria and Famalicao play strategy 2.
        Team porto = team("Porto", 1, true, 0);
        Team benfica = team("Benfica", 1, true, 0);
        Team braga = team("Braga", 3, true, 0);
        Team sporting = team("Sporting", 3, false, 0);
        Team vitoria = team("Vitoria", 2, true, 0);
        Team famalicao = team("Famalicao", 2, true, 0);
        // stored newest first, so only a sort by date finds the last match
        match(benfica, daysFromNow(-3), 3, "2", -2);
        match(benfica, daysFromNow(-10), 1, "X", 4);
        match(braga, daysFromNow(-3), 5, "X", 4);
        // 0.05 days is 72 minutes ahead; the same row goes on both Porto's and Benfica's pages.
        Object[] portoBenfica = {daysFromNow(0.05), "2026-27", "Porto", "Benfica", ""};
        // The earliest unplayed row after now is the last one listed, so the choice is made by
        // date. The 20-day row still counts toward Porto's 2 unplayed matches.
        page("/team/Porto",
                new Object[] {daysFromNow(-3), "2026-27", "Porto", "Braga", "2 - 0"},
                new Object[] {daysFromNow(20), "2026-27", "Braga", "Porto", ""},
                portoBenfica);
        page("/team/Benfica", portoBenfica);
        page("/team/Braga", new Object[] {daysFromNow(0.1), "2026-27", "Braga", "Sporting", ""});
        // Sporting's page has a match, but Sporting is not admin.
        page("/team/Sporting", new Object[] {daysFromNow(0.1), "2026-27", "Braga", "Sporting", ""});
        // a year and a day ahead: its day of the year is tomorrow's, but it is outside the window
        page("/team/Vitoria", new Object[] {daysFromNow(366), "2027-28", "Vitoria", "Porto", ""});
        // Only a played row, so there is no next match.
        page("/team/Famalicao", new Object[] {daysFromNow(-3), "2026-27", "Famalicao", "Porto", "0 - 1"});

        nextMatchTask.run();

        // Porto has no stored matches, so its level is 1. Benfica's latest match by date, at level
        // 3 three days ago, was lost with "2", so its level is 4; the 10-day-old draw would have
        // given 1. Braga's latest match, at level 5, was a draw, so it goes back to 1.
        assertEquals(Map.of("Porto", "Porto-Benficaa-1", "Benfica", "Portoo-Benfica-4", "Braga", "Braga-Sporting-1"),
                NextMatchTask.nextMatches.stream().collect(Collectors.toMap(m -> m.getTeamId().getName(),
                        m -> m.getHomeTeam() + "-" + m.getAwayTeam() + "-" + m.getSeqLevel())));
        // Porto's page has two unplayed rows.
        assertEquals(2, teamRepository.findById(porto.getId()).get().getNumMatchesToPlay());
        // The count is stored even though the match is too far ahead to be picked.
        assertEquals(1, teamRepository.findById(vitoria.getId()).get().getNumMatchesToPlay());
        // Sporting is not admin and gets no count.
        assertNull(teamRepository.findById(sporting.getId()).get().getNumMatchesToPlay());
        // With no unplayed row, getNextMatchOrchestrator returns null and no count is stored.
        assertNull(teamRepository.findById(famalicao.getId()).get().getNumMatchesToPlay());
    }

    @Test
    void finalResultsOfPastMatches() {
        // Porto and Sporting play DrawFibo (1); Benfica and Braga play EuroHandicap (2).
        Team porto = team("Porto", 1, true, 0);
        Team benfica = team("Benfica", 2, true, 0);
        Team braga = team("Braga", 2, true, 0);
        Team sporting = team("Sporting", 1, true, 0);
        // a score that can't be read, e.g. of a postponed match, leaves the run going on
        Match postponed = match(porto, daysFromNow(-2), 1, null, 0);
        // Its row on the page reads "1 - 1".
        Match drawn = match(porto, daysFromNow(-1), 1, null, 0);
        // The page already shows 2 - 0 for this match, yet it stays unsettled because its date is
        // ahead.
        Match future = match(porto, daysFromNow(1), 1, null, 0);
        Match awayWin = match(benfica, daysFromNow(-1), 1, null, 0);
        // Home and away are set to match the page's row, since the score is found by day, home
        // team and away team; the match is then saved again.
        awayWin.setHomeTeam("Rival");
        awayWin.setAwayTeam("Benfica");
        matchRepository.save(awayWin);
        Match notPlayed = match(braga, daysFromNow(-1), 1, null, 0);
        // Sporting has no page, so reading it answers 500.
        Match siteDown = match(sporting, daysFromNow(-1), 1, null, 0);
        page("/team/Porto",
                new Object[] {daysFromNow(-2), "2026-27", "Porto", "Rival", "postp."},
                new Object[] {daysFromNow(-1), "2026-27", "Porto", "Rival", "1 - 1"},
                new Object[] {daysFromNow(1), "2026-27", "Porto", "Rival", "2 - 0"});
        page("/team/Benfica", new Object[] {daysFromNow(-1), "2026-27", "Rival", "Benfica", "0 - 2"});
        // An empty score means the match has not been played yet.
        page("/team/Braga", new Object[] {daysFromNow(-1), "2026-27", "Braga", "Rival", ""});

        updateFinalResultTask.run();

        // "1 - 1" is stored as "X" and earns 2 x 3.2 - 2 = 4.4, which is added to Porto's 0.
        assertEquals("X", matchRepository.findById(drawn.getId()).get().getFTresult());
        assertEquals(4.4, matchRepository.findById(drawn.getId()).get().getBalance());
        assertEquals(4.4, teamRepository.findById(porto.getId()).get().getBalance());
        // The 0 - 2 away win is stored as "+2", Benfica's goal difference. EuroHandicap computes
        // no balance, so the match and the team stay at 0.
        assertEquals("+2", matchRepository.findById(awayWin.getId()).get().getFTresult());
        assertEquals(0.0, matchRepository.findById(awayWin.getId()).get().getBalance());
        assertEquals(0.0, teamRepository.findById(benfica.getId()).get().getBalance());
        // The unreadable score, the future date, the empty score and the failed page each leave
        // the result null.
        assertNull(matchRepository.findById(postponed.getId()).get().getFTresult());
        assertNull(matchRepository.findById(future.getId()).get().getFTresult());
        assertNull(matchRepository.findById(notPlayed.getId()).get().getFTresult());
        assertNull(matchRepository.findById(siteDown.getId()).get().getFTresult());
    }

}
