/*
 * Match queries: all matches of one team, and all matches of one strategy through the derived
 * property path teamId, strategyId, id.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MatchRepository extends JpaRepository<Match, Long> {

    @Query("select m from Match m where m.teamId = :team")
    List<Match> getMatchesByTeam(@Param("team") Team team);

    List<Match> findByTeamIdStrategyIdId(Long strategyId);

}
