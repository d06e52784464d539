/*
 * Bets on draws for the teams under strategy id 3 and sizes each stake so that one draw wins back
 * the recent losses plus a target profit. computeStake reads the team's matches through
 * MatchService and orders them newest first with SortByDate. It adds up the balances of the bets
 * since the last draw that fall in the new match's sequence band, and it may triple the team's
 * target and save it through TeamRepository. computeMatchBalance scores a settled match, the two
 * graph methods turn match balances into cumulative daily profit, and strategySuccessRate gives
 * the share of teams with a positive balance. getInstance builds one shared instance, so the
 * repositories and service passed on the first call serve every later caller.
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

/**
 * Strategy correspoding to draw breakouts.
 */
public class DrawsHunterStrategyImpl implements StrategyInterface {

    private static final Logger log = LoggerFactory.getLogger(DrawsHunterStrategyImpl.class);
    private static final Logger LOGGER= LoggerFactory.getLogger( DrawsHunterStrategyImpl.class );


    public static final int [] fibonacciSequence = {1,1,2,3,5,8,13,21,34,55,89,144,233};

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;
    private TeamRepository teamRepository;
    private MatchService matchService;
    /**
     * Set lazily by getInstance; once it is set, the arguments of later getInstance calls are
     * ignored.
     */
    private static DrawsHunterStrategyImpl single_instance = null;

    private DrawsHunterStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository= strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService=matchService;
    }

    // static method to create instance of Singleton class
    public static DrawsHunterStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        if (single_instance == null)
            single_instance = new DrawsHunterStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);
        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match) {
        // A draw ("X") pays stake*odd - stake, so stake 2.0 at odd 3.2 gives 4.4. A "-" result is
        // rejected with InternalServerErrorException. Any other result loses the whole stake,
        // giving -2.0.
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
            // walks back from the latest bet and stops at the most recent draw.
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
                // Only losses in the new match's band count. A new level above 12 counts past
                // levels above 12, a new level of 7 to 12 counts past levels above 6, and a new
                // level of 6 or below counts past levels below 6.
                if ( (newMatch.getSeqLevel()>12 && match.getSeqLevel()>12) || (newMatch.getSeqLevel()>6 && newMatch.getSeqLevel()<=12 && match.getSeqLevel()>6) || (newMatch.getSeqLevel()<=6 && match.getSeqLevel()<6)) {
                    prevExpenses += match.getBalance();
                }
            }
            // Levels 7 and 13 open a new band. The target is tripled and saved on the team so
            // later stakes use it, and the losses summed so far are dropped. Target 1.0 becomes
            // 3.0, and at odd 3.0 the stake is 1.5.
            if (newMatch.getSeqLevel() == 7 || newMatch.getSeqLevel() == 13) {
                targetProfit = 3 * targetProfit;
                team.setInitialStake(targetProfit);
                prevExpenses = 0.0;
                teamRepository.save(team);
            }
            // Loss balances are negative, so subtracting them adds the amount lost. Target 1.0
            // with losses of -1.5 and -2.0 at odd 3.0 gives (1.0 + 3.5) / 2 = 2.25.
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

    @Override
    public Map<String, List> strategyGraphEvolution() {
        Map<String,List> graphicAxis = new HashMap<>();
        // Strategy id 3 selects this strategy's matches.
        List<Match> all_matches = matchService.getAllMatches(3);
        // The distinct dates, sorted ascending, form the x axis and line up index by index with
        // the daily profits.
        List<Date> dates_list = all_matches.stream().map(match -> match.getDate()).distinct().sorted().collect(Collectors.toList());
        ArrayList<Double> profit_by_day = new ArrayList<>();
        ArrayList<Double> cumulative_profit= new ArrayList<>();
        for (Date d: dates_list) {
            List<Match> matches_at_this_day = all_matches.stream().filter(m-> m.getDate().equals(d)).collect(Collectors.toList());
            profit_by_day.add(Utils.beautifyDoubleValue(matches_at_this_day.stream().mapToDouble(match -> match.getBalance()).sum()));
        }
        // No matches give empty axes. Daily 2.0, -1.0, 3.5 accumulate to 2.0, 1.0, 4.5.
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
    public Map<String, List> strategyGraphEvolutionBySeason(String season) {
        Map<String,List> graphicAxis = new HashMap<>();
        List<Match> all_matches = matchService.getAllMatches(3);
        // A match belongs to the season only when its season string equals the argument exactly.
        List<Match> matches_by_season= all_matches.stream().filter(m-> m.getSeason().equals(season)).collect(Collectors.toList());
        List<Date> dates_list = matches_by_season.stream().map(match -> match.getDate()).distinct().sorted().collect(Collectors.toList());
        ArrayList<Double> profit_by_day = new ArrayList<>();
        ArrayList<Double> cumulative_profit= new ArrayList<>();
        for (Date d: dates_list) {
            List<Match> matches_at_this_day = matches_by_season.stream().filter(m-> m.getDate().equals(d)).collect(Collectors.toList());
            profit_by_day.add(Utils.beautifyDoubleValue(matches_at_this_day.stream().mapToDouble(match -> match.getBalance()).sum()));
        }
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
        strat.setId(3L);
        // A Strategy holding only id 3 is used as the lookup key for its teams.
        List<Team> all_teams = teamRepository.getTeamsByStrategy(strat);
        int num_total_teams= all_teams.size();
        int positive_balance_teams= all_teams.stream().filter(team-> team.getBalance()>0.0).collect(Collectors.toList()).size();
        // Teams with a balance above zero, as a percentage of all teams: 3 of 4 gives 75.0.
        return Utils.beautifyDoubleValue((double) positive_balance_teams /num_total_teams *100);
    }
}
