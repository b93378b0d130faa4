package com.norlavik.model;

/**
 * A passage between floors. Floors are joined through waypoint links; no member is used yet.
 */
public class Portal {
}
