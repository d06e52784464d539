/*
 * Plain Spring Data CRUD access to Strategy rows by Long id.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import org.springframework.data.jpa.repository.JpaRepository;

public interface StrategyRepository extends JpaRepository<Strategy, Long> {
}
