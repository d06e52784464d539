/*
 * A followed team: its results page, the strategy it is played with (strategy_id), its initial
 * stake, and the running balance to which MatchService adds each settled match's balance.
 * numMatchesToPlay is an Integer, so it stays null until a run stores a count.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Team {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    // address of the team's results page
    private String url;

    // only admin teams are followed
    private boolean admin;

    @ManyToOne
    @JoinColumn(name = "strategy_id")
    private Strategy strategyId;

    private double initialStake;

    private double balance;

    private Integer numMatchesToPlay;

}
