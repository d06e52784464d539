/*
 * Tests the strategy classes for DrawFibo (id 1) and DrawsHunter (id 3) through StrategyInterface,
 * most tests running once for each. It covers stakes and the raising of a team's target,
 * cumulative profit graphs overall and per season, the success rate over team balances, and the
 * DrawFibo next stake.
 */
package com.api.BetStrat.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.BetStrat.BetStratTest;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class StrategiesTest extends BetStratTest {

    private StrategyInterface strategy(long strategyId) {
        // Any id other than 1 gives DrawsHunter; the tests pass only 1 or 3.
        return strategyId == 1
                ? OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService)
                : DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
    }

    /**
     * An unsaved match with only a level and odd 3.0, at which a winning stake nets twice its
     * size.
     */
    private static Match newMatch(int seqLevel) {
        Match match = new Match();
        match.setSeqLevel(seqLevel);
        match.setOdd(3.0);
        return match;
    }

    // the level that raises the target: 6 for DrawFibo (x2.5), 7 for DrawsHunter (x3)
    @ParameterizedTest
    @CsvSource({"1, 6, 5.0, 2.5", "3, 7, 6.0, 3.0"})
    void computeStake(long strategyId, int raiseLevel, double raisedTarget, double raisedStake) {
        Team team = team("Porto", strategyId, true, 0);
        // There are no matches yet: 0.5 at odd 3.0 nets 1.0, the initial stake that team() sets.
        assertEquals(0.5, strategy(strategyId).computeStake(team, newMatch(1)));

        // the loss before the last "X" and the one below the new match's band are left out
        match(team, daysFromNow(-5), raiseLevel, "1", -5);
        match(team, daysFromNow(-4), 2, "X", 4);
        match(team, daysFromNow(-3), raiseLevel - 1, "1", -1);
        match(team, daysFromNow(-2), raiseLevel, "2", -2);
        // 1.5 at odd 3.0 nets 3.0, which is the counted loss of 2 plus the target of 1.
        assertEquals(1.5, strategy(strategyId).computeStake(team, newMatch(raiseLevel + 1)));

        // Changed only in memory; the stored team keeps 1 until the strategy saves it.
        team.setInitialStake(2);
        // The stake nets the raised target: 2.5 x 2 = 5.0 and 3.0 x 2 = 6.0.
        assertEquals(raisedStake, strategy(strategyId).computeStake(team, newMatch(raiseLevel)));
        // Reading the team back shows that computeStake saved the raised target.
        assertEquals(raisedTarget, teamRepository.findById(team.getId()).get().getInitialStake());
    }

    @ParameterizedTest
    @ValueSource(longs = {1, 3})
    void profitEvolution(long strategyId) {
        // With no matches, both axes are empty.
        Map<String, List> noAxes = Map.of("x", List.of(), "y", List.of());
        assertEquals(noAxes, strategy(strategyId).strategyGraphEvolution());
        Team porto = team("Porto", strategyId, true, 0);
        Team braga = team("Braga", strategyId, true, 0);
        // A EuroHandicap team whose 100 must not reach either graph.
        Team other = team("Benfica", 2, true, 0);
        Date firstDay = daysFromNow(-3);
        Match firstSeason = match(porto, firstDay, 1, "X", 2.0);
        // Changed after match() saved it, hence the second save.
        firstSeason.setSeason("2025-26");
        matchRepository.save(firstSeason);
        match(braga, firstDay, 1, "X", 0.5);
        Match secondDay = match(porto, daysFromNow(-2), 2, "1", -1.0);
        match(other, daysFromNow(-2), 1, "+1", 100);
        Match thirdDay = match(braga, daysFromNow(-1), 2, "X", 3.5);

        // Balances are summed per date: on firstDay 2.0 + 0.5 = 2.5, then -1.0 gives 1.5, and +3.5
        // gives 5.0. The two firstDay matches make a single point.
        Map<String, List> graph = strategy(strategyId).strategyGraphEvolution();
        assertEquals(List.of(firstDay.getTime(), secondDay.getDate().getTime(), thirdDay.getDate().getTime()),
                times(graph.get("x")));
        assertEquals(List.of(2.5, 1.5, 5.0), graph.get("y"));

        Map<String, List> seasonGraph = strategy(strategyId).strategyGraphEvolutionBySeason("2026-27");
        assertEquals(times(graph.get("x")), times(seasonGraph.get("x")));
        // Without Porto's 2.0 from the other season the points are 0.5, -0.5 and 3.0; x is
        // unchanged, since Braga also played on firstDay.
        assertEquals(List.of(0.5, -0.5, 3.0), seasonGraph.get("y"));
        // An unknown season gives empty axes.
        assertEquals(noAxes, strategy(strategyId).strategyGraphEvolutionBySeason("2030-31"));
    }

    /**
     * Compares milliseconds only, whatever Date subclass the repository returns.
     */
    private static List<Long> times(List<Date> dates) {
        return dates.stream().map(Date::getTime).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(longs = {1, 3})
    void successRate(long strategyId) {
        team("Porto", strategyId, true, 3.0);
        team("Braga", strategyId, true, 0.0);
        team("Sporting", strategyId, false, -1.0);
        team("Benfica", strategyId, true, 2.0);
        team("Maritimo", 2, true, 5.0);

        // The expected 50.0 equals 2 of the strategy's 4 teams, the two with balances above 0;
        // Maritimo plays strategy 2.
        assertEquals(50.0, strategy(strategyId).strategySuccessRate());
    }

    @Test
    void fibonacciNextStake() {
        // The cast reaches computeNextStake, which StrategyInterface does not declare.
        OnlyDrawsStrategyImpl onlyDraws = (OnlyDrawsStrategyImpl) strategy(1);
        Team team = team("Porto", 1, true, 0);
        Match last = match(team, daysFromNow(-1), 4, "X", 4);
        match(team, daysFromNow(-2), 3, "1", -1);
        Match next = newMatch(5);
        next.setTeamId(team);
        next.setStake(2.5);

        // With no match, the stake is 0.5.
        assertEquals(0.5, onlyDraws.computeNextStake(null));
        // The team's latest match, a day ago, was a draw, so the stake is 0.5 again despite the
        // older loss.
        assertEquals(0.5, onlyDraws.computeNextStake(next));
        // Saved so that the strategy reads the loss from the repository.
        last.setFTresult("2");
        matchRepository.save(last);
        // After a loss the next stake is 2.5, the stake set on next.
        assertEquals(2.5, onlyDraws.computeNextStake(next));
    }

}
