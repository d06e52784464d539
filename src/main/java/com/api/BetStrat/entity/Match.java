/*
 * A bet placed for one followed team on one fixture. It holds the teams, the match date, the
 * season, the sequence level, the stake and the odd, and, once the match is settled, the final
 * result and the balance it produced. The team_id column links it to its Team, and MatchService
 * fills in the result and the balance.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Match {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "team_id")
    private Team teamId;

    private String homeTeam;

    private String awayTeam;

    private Date date;

    private String season;

    private int seqLevel;

    private double stake;

    private double odd;

    // null until the final result is known
    private String FTresult;

    private double balance;

}
