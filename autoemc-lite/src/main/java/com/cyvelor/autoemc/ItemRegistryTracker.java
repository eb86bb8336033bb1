/*
 * Stores a sorted set of string ids as pretty-printed JSON in known_items.json, inside an autoemc
 * folder of the Forge config directory. readKnown returns an empty set when the file is absent,
 * empty or unreadable; writeKnown saves the set and creates the folder first.
 */
package com.cyvelor.autoemc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.fml.common.Loader;

public final class ItemRegistryTracker {

	private ItemRegistryTracker() {}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Type SET_TYPE = new TypeToken<TreeSet<String>>() {}.getType();

	public static Set<String> readKnown() {
		File file = file();
		if (!file.exists()) {
			return new TreeSet<String>();
		}
		try {
			FileReader reader = new FileReader(file);
			try {
				TreeSet<String> parsed = GSON.fromJson(reader, SET_TYPE);
				// Gson yields null for an empty file, so this falls back to an empty set instead
				// of returning null.
				return parsed != null ? parsed : new TreeSet<String>();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			AutoEMC.LOGGER.warn("AutoEMC: could not read known_items.json", e);
			return new TreeSet<String>();
		}
	}

	public static void writeKnown(Set<String> ids) {
		File file = file();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// Creates the folder on first write so FileWriter can open the file.
			parent.mkdirs();
		}
		try {
			FileWriter writer = new FileWriter(file);
			try {
				// Copying into a TreeSet sorts the output whatever set the caller passes, so
				// {"b","a"} is written as ["a","b"].
				GSON.toJson(new TreeSet<String>(ids), SET_TYPE, writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			AutoEMC.LOGGER.warn("AutoEMC: could not write known_items.json", e);
		}
	}

	private static File file() {
		return new File(new File(Loader.instance().getConfigDir(), "autoemc"), "known_items.json");
	}
}
