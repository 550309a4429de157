/*
 * Keeps one static map for the whole process; its values are Integer-keyed session lists, the same
 * shape that Configuration.loadSessionsByDate returns.
 */
package com.solnovik.confpal.c;

import com.solnovik.confpal.c.model.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions ProgramListActivity looks up first, keyed trackId + "_" + date string. Nothing fills
 * it, so the screen loads them from Configuration.
 */
public class CachedDatas {
	public static Map<String, Map<Integer, List<Session>>> sessionListMapss = new HashMap<String, Map<Integer, List<Session>>>();
}
