package com.ixmevex.hoochat.entity;

/**
 * A row of the friend list adapter; no members are used.
 */
public class PeopleEntity {
}
