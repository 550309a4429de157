package com.solnovik.confpal.c.model;

/** A server answer carrying a message (its node is the text, handed over as it is). */
public class SimpleMessage {
}
