/*
 * Bets on draws for the teams under strategy id 1 and sizes each stake so that one draw wins back
 * the recent losses plus a target profit. computeStake reads the team's matches through
 * MatchService and orders them newest first with SortByDate. It adds up the balances of the bets
 * since the last draw that fall in the new match's sequence band, and at band starts it raises the
 * team's target by 2.5 times and saves it through TeamRepository. computeMatchBalance scores a
 * settled match, the graph methods turn match balances into cumulative daily profit,
 * strategySuccessRate gives the share of teams with a positive balance, and the deprecated
 * computeNextStake scales a fixed base stake by a Fibonacci table. getInstance builds one shared
 * instance from the arguments of its first call.
 */
package com.api.BetStrat.strategies;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlyDrawsStrategyImpl implements StrategyInterface {

    private static final Logger log = LoggerFactory.getLogger(OnlyDrawsStrategyImpl.class);
    private static final Logger LOGGER= LoggerFactory.getLogger( OnlyDrawsStrategyImpl.class );


    /**
     * Thirteen Fibonacci numbers that computeNextStake indexes by seqLevel - 1, so it accepts
     * levels 1 to 13.
     */
    public static final int [] fibonacciSequence = {1,1,2,3,5,8,13,21,34,55,89,144,233};

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;
    private TeamRepository teamRepository;
    private MatchService matchService;
    /**
     * Set lazily by getInstance; once it is set, the arguments of later getInstance calls are
     * ignored.
     */
    private static OnlyDrawsStrategyImpl single_instance = null;

    private OnlyDrawsStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository= strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService=matchService;
    }

    // static method to create instance of Singleton class
    public static OnlyDrawsStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        if (single_instance == null)
            single_instance = new OnlyDrawsStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);
        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match) {
        // A draw ("X") pays stake*odd - stake, so stake 1.0 at odd 3.5 gives 2.5. A "-" result is
        // rejected with InternalServerErrorException. Any other result loses the whole stake.
        if (match.getFTresult().equals("X")) {
            return Utils.beautifyDoubleValue((match.getStake()*match.getOdd()-match.getStake()));
        } else if (match.getFTresult().equals("-")) {
            throw new InternalServerErrorException("Error calculating balance for matchID " + match.getId());
        } else {
            return Utils.beautifyDoubleValue((-1)*match.getStake());
        }
    }

    @Override
    public double computeStake(Team team, Match newMatch) {
        double targetProfit=team.getInitialStake();
        double prevExpenses=0.0;
        // here we should compute the amount of money that should be lost before betting on this_match
        try {
            List<Match> matchesByTeam = matchService.getMatchesByTeam(team.getId());
            // Sorting ascending and then reversing puts the newest match first, so the loop below
            // stops at the most recent draw.
            Collections.sort(matchesByTeam, new SortByDate());
            Collections.reverse(matchesByTeam);
            // With no history the stake only has to earn the target: target 1.0 at odd 3.0 gives
            // 0.5.
            if (matchesByTeam.size()==0) {
                return Utils.beautifyDoubleValue(targetProfit/(newMatch.getOdd()-1));
            }
            for (Match match: matchesByTeam) {
                boolean lastBetWon = match.getFTresult().equals("X");
                if (lastBetWon)
                    break;
                // Bands here are levels above 10, 6 to 10 and 5 or below. A new level above 10
                // counts past levels above 10, a new level of 6 to 10 counts past levels above 5,
                // and a new level of 5 or below counts past levels below 5.
                if ( (newMatch.getSeqLevel()>10 && match.getSeqLevel()>10) || (newMatch.getSeqLevel()>5 && newMatch.getSeqLevel()<=10 && match.getSeqLevel()>5) || (newMatch.getSeqLevel()<=5 && match.getSeqLevel()<5)) {
                    prevExpenses += match.getBalance();
                }
            }
            // Levels 6 and 11 open a new band. The target is multiplied by 2.5 and saved on the
            // team, and earlier losses are dropped. Target 1.0 becomes 2.5, and at odd 3.5 the
            // stake is 1.0.
            if (newMatch.getSeqLevel() == 6 || newMatch.getSeqLevel() == 11) {
                targetProfit = 2.5 * targetProfit;
                team.setInitialStake(targetProfit);
                prevExpenses = 0.0;
                teamRepository.save(team);
            }
            // Loss balances are negative, so they raise the stake: target 1.0 with a loss of -1.0
            // at odd 3.0 gives 2.0 / 2 = 1.0.
            return Utils.beautifyDoubleValue((targetProfit-prevExpenses)/(newMatch.getOdd()-1));
        } catch (Exception e) {
            LOGGER.debug(e.toString());
            return Utils.beautifyDoubleValue((targetProfit-prevExpenses)/(newMatch.getOdd()-1));
        }

    }

    static class SortByDate implements Comparator<Match> {

        // used for sorting in ascending order of
        // match date
        @Override
        public int compare(Match a, Match b)
        {
            return a.getDate().compareTo(b.getDate());
        }
    }

    @Deprecated
    public double computeNextStake(Match match) {
        double initial_stake=0.5;
        if (match == null) {
            return initial_stake;
        }
        // Indexing happens before the try block, so a level outside 1 to 13 throws here instead of
        // reaching the catch.
        double actual_initial_stake= match.getStake()/fibonacciSequence[match.getSeqLevel()-1];
        try {
             List<Match> matches_by_team=matchService.getMatchesByTeam(match.getTeamId().getId());
             Collections.sort(matches_by_team, new SortByDate());
             Collections.reverse(matches_by_team);
             // If the team's latest match was a draw the base 0.5 is used again. Otherwise the
             // base is scaled by the level's Fibonacci number, so level 5 gives 0.5 * 5 = 2.5.
             if (matches_by_team.get(0).getFTresult().equals("X"))
                return initial_stake;
             else
                 return initial_stake*fibonacciSequence[match.getSeqLevel()-1];
        } catch (NullPointerException e) {
            LOGGER.info( e.toString()+": probably this was betted already");
            return -1;
        }

    }

    @Override
    public Map<String, List> strategyGraphEvolution() {
        Map<String,List> graphicAxis = new HashMap<>();
        // Strategy id 1 selects this strategy's matches.
        List<Match> all_matches = matchService.getAllMatches(1);
        // The distinct dates, sorted ascending, form the x axis and line up index by index with
        // the daily profits.
        List<Date> dates_list = all_matches.stream().map(match -> match.getDate()).distinct().sorted().collect(Collectors.toList());
        ArrayList<Double> profit_by_day = new ArrayList<>();
        ArrayList<Double> cumulative_profit= new ArrayList<>();
        for (Date d: dates_list) {
            List<Match> matches_at_this_day = all_matches.stream().filter(m-> m.getDate().equals(d)).collect(Collectors.toList());
            profit_by_day.add(Utils.beautifyDoubleValue(matches_at_this_day.stream().mapToDouble(match -> match.getBalance()).sum()));
        }
        // No matches give empty axes; otherwise each day adds to the running total.
        if (!profit_by_day.isEmpty())
            cumulative_profit.add(profit_by_day.get(0));
        // Each day's rounded total adds to the previous running total: daily 1.5, -0.5 and 2.0
        // give 1.5, 1.0 and 3.0.
        for (int i = 1; i< profit_by_day.size(); i++) {
            cumulative_profit.add(Utils.beautifyDoubleValue(profit_by_day.get(i) + cumulative_profit.get(i-1)));
        }
        graphicAxis.put("x",dates_list);
        graphicAxis.put("y", cumulative_profit);
        return graphicAxis;
    }

    @Override
    public Map<String, List> strategyGraphEvolutionBySeason(String season) {
        Map<String,List> graphicAxis = new HashMap<>();
        List<Match> all_matches = matchService.getAllMatches(1);
        // A match belongs to the season only when its season string equals the argument exactly.
        List<Match> matches_by_season= all_matches.stream().filter(m-> m.getSeason().equals(season)).collect(Collectors.toList());
        List<Date> dates_list = matches_by_season.stream().map(match -> match.getDate()).distinct().sorted().collect(Collectors.toList());
        ArrayList<Double> profit_by_day = new ArrayList<>();
        ArrayList<Double> cumulative_profit= new ArrayList<>();
        for (Date d: dates_list) {
            List<Match> matches_at_this_day = matches_by_season.stream().filter(m-> m.getDate().equals(d)).collect(Collectors.toList());
            profit_by_day.add(Utils.beautifyDoubleValue(matches_at_this_day.stream().mapToDouble(match -> match.getBalance()).sum()));
        }
        // A season without matches also gives empty axes.
        if (!profit_by_day.isEmpty())
            cumulative_profit.add(profit_by_day.get(0));
        for (int i = 1; i< profit_by_day.size(); i++) {
            cumulative_profit.add(Utils.beautifyDoubleValue(profit_by_day.get(i) + cumulative_profit.get(i-1)));
        }
        graphicAxis.put("x",dates_list);
        graphicAxis.put("y", cumulative_profit);
        return graphicAxis;
    }

    @Override
    public double strategySuccessRate() {
        Strategy strat = new Strategy();
        // A Strategy holding only id 1 is used as the lookup key for its teams.
        strat.setId(1L);
        List<Team> all_teams = teamRepository.getTeamsByStrategy(strat);
        int num_total_teams= all_teams.size();
        int positive_balance_teams= all_teams.stream().filter(team-> team.getBalance()>0.0).collect(Collectors.toList()).size();
        // Teams with a balance above zero, as a percentage of all teams: 2 of 5 gives 40.0.
        return Utils.beautifyDoubleValue((double) positive_balance_teams /num_total_teams *100);
    }
}
