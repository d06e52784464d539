package com.api.BetStrat.DTO;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TeamDTO {

    private String name;

    // played matches since the team's last draw
    private int noDrawsCurrentSequence;

}
