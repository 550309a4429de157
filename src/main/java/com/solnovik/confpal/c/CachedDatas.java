package com.solnovik.confpal.c;

import com.solnovik.confpal.c.model.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions kept in memory, keyed trackId + "_" + date string (see ProgramListActivity); a miss
 * makes the screen load them from Configuration.
 */
public class CachedDatas {
	public static Map<String, Map<Integer, List<Session>>> sessionListMapss = new HashMap<String, Map<Integer, List<Session>>>();
}
