package com.obtatec.gamehall.common.entity;

/** One row of a tab's list or grid. */
public class GameListItemDataEntity extends GameRowEntity<AllGameEntity> {
}
