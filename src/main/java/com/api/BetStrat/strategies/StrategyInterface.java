/*
 * Declares what a betting strategy must provide: a balance per match, a stake for a team's new
 * match, chart series overall or per season, and a success rate.
 */
package com.api.BetStrat.strategies;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import java.util.List;
import java.util.Map;

public interface StrategyInterface {

    double computeMatchBalance(Match match);

    double computeStake(Team team, Match newMatch);

    /**
     * Keys and element types of the raw lists are left to each implementation.
     */
    Map<String, List> strategyGraphEvolution();

    Map<String, List> strategyGraphEvolutionBySeason(String season);

    double strategySuccessRate();

}
