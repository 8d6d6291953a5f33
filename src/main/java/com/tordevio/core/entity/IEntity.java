package com.tordevio.core.entity;

/**
 * Marker of data objects parsed from JSON.
 */
public interface IEntity {
}
