/*
 * Checks MatchService against the database. Settling DrawFibo and DrawsHunter matches sets each
 * match's balance and adds it to its team. A "-" result leaves matches and teams untouched for all
 * three strategies. getAllMatches returns only the matches of the given strategy.
 */
package com.api.BetStrat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.api.BetStrat.BetStratTest;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MatchServiceTest extends BetStratTest {

    @Test
    void finalResultsSetBalancesOfMatchAndTeam() {
        // Strategy 1 is DrawFibo and 3 is DrawsHunter; Porto starts at 1.0.
        Team drawFibo = team("Porto", 1, true, 1.0);
        Team drawsHunter = team("Braga", 3, true, 0.0);
        Match fiboLost = match(drawFibo, daysFromNow(-1), 2, null, 0);
        Match hunterWon = match(drawsHunter, daysFromNow(-2), 1, null, 0);
        Match hunterLost = match(drawsHunter, daysFromNow(-1), 2, null, 0);

        // "1" is not "X", so the draw bet is lost.
        matchService.updateDrawFiboMatchFTResult(fiboLost.getId(), "1");
        matchService.updateDrawsHunterMatchFTResult(hunterWon.getId(), "X");
        matchService.updateDrawsHunterMatchFTResult(hunterLost.getId(), "2");

        // stake 2 at odd 3.2: a won bet earns 2*3.2-2, a lost one loses 2; a DrawFibo win is
        // stored by TasksTest
        assertEquals("1", matchRepository.findById(fiboLost.getId()).get().getFTresult());
        assertEquals(-2.0, matchRepository.findById(fiboLost.getId()).get().getBalance());
        assertEquals(4.4, matchRepository.findById(hunterWon.getId()).get().getBalance());
        assertEquals(-2.0, matchRepository.findById(hunterLost.getId()).get().getBalance());
        // Porto: 1.0 - 2.0 = -1.0.
        assertEquals(-1.0, teamRepository.findById(drawFibo.getId()).get().getBalance());
        // Braga: 0 + 4.4 - 2.0 = 2.4.
        assertEquals(2.4, teamRepository.findById(drawsHunter.getId()).get().getBalance());
    }

    @Test
    void matchWithoutResultIsNotStored() {
        Team drawFibo = team("Porto", 1, true, 1.0);
        Team drawsHunter = team("Braga", 3, true, 1.0);
        Team euroHandicap = team("Sporting", 2, true, 1.0);
        Match fibo = match(drawFibo, daysFromNow(-1), 1, null, 0);
        Match hunter = match(drawsHunter, daysFromNow(-1), 1, null, 0);
        Match euro = match(euroHandicap, daysFromNow(-1), 1, null, 0);

        // All three paths throw: the strategies while computing the balance, and EuroHandicap
        // before the match is loaded.
        assertThrows(InternalServerErrorException.class,
                () -> matchService.updateDrawFiboMatchFTResult(fibo.getId(), "-"));
        assertThrows(InternalServerErrorException.class,
                () -> matchService.updateDrawsHunterMatchFTResult(hunter.getId(), "-"));
        assertThrows(InternalServerErrorException.class,
                () -> matchService.updateEuroHandicapMatchFTResult(euro.getId(), "-"));

        // Nothing was saved, so every result is still null, every balance is 0, and every team
        // keeps the 1.0 it was created with.
        for (Match match : matchRepository.findAll()) {
            assertNull(match.getFTresult());
            assertEquals(0.0, match.getBalance());
            assertEquals(1.0, match.getTeamId().getBalance());
        }
    }

    @Test
    void allMatchesOfOneStrategy() {
        Team porto = team("Porto", 1, true, 0);
        // Benfica is not admin, yet its match is returned.
        Team benfica = team("Benfica", 1, false, 0);
        Team braga = team("Braga", 3, true, 0);
        Match portoMatch = match(porto, daysFromNow(-2), 1, "X", 0);
        Match benficaMatch = match(benfica, daysFromNow(-1), 1, "1", 0);
        // Braga plays strategy 3, so its match is left out.
        match(braga, daysFromNow(-1), 1, "X", 0);

        // The ids are sorted because the query gives no order.
        List<Long> ids = matchService.getAllMatches(1).stream().map(Match::getId).sorted().collect(Collectors.toList());

        assertEquals(List.of(portoMatch.getId(), benficaMatch.getId()), ids);
    }

}
