package com.norlavik.model;

/**
 * An edge that routes may not cross.
 */
public class Wall extends Edge {
}
