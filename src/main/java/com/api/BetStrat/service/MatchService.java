/*
 * Settles stored matches and looks them up by team or by strategy. DrawFibo and DrawsHunter
 * results go through updateMatchFTResult, which asks the strategy singleton for the match balance,
 * adds it to the team's balance and saves both. EuroHandicap results are stored on their own. The
 * strategy singletons are given this service along with the three repositories.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.strategies.DrawsHunterStrategyImpl;
import com.api.BetStrat.strategies.OnlyDrawsStrategyImpl;
import com.api.BetStrat.strategies.StrategyInterface;
import com.api.BetStrat.util.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MatchService {

    private final MatchRepository matchRepository;
    private final TeamRepository teamRepository;
    private final StrategyRepository strategyRepository;

    @Autowired
    public MatchService(MatchRepository matchRepository,
                        TeamRepository teamRepository,
                        StrategyRepository strategyRepository) {
        this.matchRepository = matchRepository;
        this.teamRepository = teamRepository;
        this.strategyRepository = strategyRepository;
    }

    /**
     * getReferenceById gives a lazy team reference, so the team row is not read just to filter
     * matches by its id.
     */
    public List<Match> getMatchesByTeam(Long teamId) {
        return matchRepository.getMatchesByTeam(teamRepository.getReferenceById(teamId));
    }

    /**
     * The int is widened to long for the derived query; matches of all the strategy's teams are
     * returned, admin or not.
     */
    public List<Match> getAllMatches(int strategyId) {
        return matchRepository.findByTeamIdStrategyIdId((long) strategyId);
    }

    public void updateDrawFiboMatchFTResult(Long matchId, String ftResult) {
        // DrawFibo results are balanced by OnlyDrawsStrategyImpl.
        updateMatchFTResult(matchId, ftResult,
                OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this));
    }

    public void updateDrawsHunterMatchFTResult(Long matchId, String ftResult) {
        updateMatchFTResult(matchId, ftResult,
                DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this));
    }

    /**
     * Stores the goal difference; EuroHandicap has no strategy class, so no balance is computed.
     * "-" (no score yet) is not stored, so the match is tried again on the next run.
     */
    public void updateEuroHandicapMatchFTResult(Long matchId, String ftResult) {
        if (ftResult.equals("-")) {
            throw new InternalServerErrorException("No final result yet for matchID " + matchId);
        }
        // An unknown id makes Optional.orElseThrow throw NoSuchElementException.
        Match match = matchRepository.findById(matchId).orElseThrow();
        match.setFTresult(ftResult);
        matchRepository.save(match);
    }

    /**
     * Sets the result and the balance the strategy computes for it, and adds that balance to the
     * match's team. The strategy throws on "-" before anything is saved.
     */
    private void updateMatchFTResult(Long matchId, String ftResult, StrategyInterface strategy) {
        Match match = matchRepository.findById(matchId).orElseThrow();
        // The result is set before the balance is computed, because the strategy receives only the
        // match and reads the result from it.
        match.setFTresult(ftResult);
        double balance = strategy.computeMatchBalance(match);
        match.setBalance(balance);
        // The @ManyToOne team is loaded with the match, since JPA fetches many-to-one relations
        // eagerly by default.
        Team team = match.getTeamId();
        // Rounding keeps team sums to the cent: a team at 0 that adds 4.4 and then -2.0 would
        // otherwise hold 2.4000000000000004, and instead gets 2.4.
        team.setBalance(Utils.beautifyDoubleValue(team.getBalance() + balance));
        teamRepository.save(team);
        matchRepository.save(match);
    }

}
