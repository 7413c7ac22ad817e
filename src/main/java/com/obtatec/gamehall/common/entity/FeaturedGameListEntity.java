package com.obtatec.gamehall.common.entity;

/** One row of a subject or category list. */
public class FeaturedGameListEntity extends GameRowEntity<GameInfoEntity> {
}
