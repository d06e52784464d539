/*
 * Team queries; getTeamsByStrategy returns every team of the given strategy, admin or not, since
 * the JPQL filters only on the strategy reference.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TeamRepository extends JpaRepository<Team, Long> {

    @Query("select t from Team t where t.strategyId = :strategy")
    List<Team> getTeamsByStrategy(@Param("strategy") Strategy strategy);

}
