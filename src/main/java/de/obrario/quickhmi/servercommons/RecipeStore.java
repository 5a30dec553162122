/*
 * Scans a folder for .qre files and keeps one Recipe per file, keyed by file name. In the same
 * pass it builds a JSON array describing every recipe and its ingredients. Each load starts from
 * an empty map and an empty JSON string, so a failed load keeps nothing from a previous one.
 */
package de.obrario.quickhmi.servercommons;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;

import de.obrario.quickhmi.servercommons.objects.Ingredient;
import de.obrario.quickhmi.servercommons.objects.Recipe;

public class RecipeStore {
	private String  folder;	
	/**
	 * Holds the JSON text from the last load: one object per recipe with name, filename, isfinal
	 * and an ingredients array of description, varname and varvalue.
	 */
	private String recipesJson = "";
	private Map<String, Recipe> recipes = new HashMap<String, Recipe>();
	
	public final boolean loadRecipes(String recipeFolder) {
		recipes.clear();
		recipesJson = "";
		this.folder = recipeFolder;
		
		File recipeDir = new File(folder);
		if (!recipeDir.exists() || !recipeDir.isDirectory()) {
			LogManager.getLogger().warn("Can't load recipes. Path target doesn't exists or isn't a folder.");
			return false;
		}
		
		// Only names ending in .qre are taken. listFiles gives no fixed order, so the order of the
		// JSON array is not fixed either.
		File[] recipeFiles = recipeDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".qre");
			}
		});
		
		JSONArray jsonRecipes= new JSONArray();
		
		for (File file : recipeFiles) {
			Recipe recipe = new Recipe(file);
			// Keyed by file name, so recipes that share a display name but live in different files
			// are all kept.
			recipes.put(file.getName(), recipe);
			
			JSONObject jsonRecipe = new JSONObject();
			jsonRecipe.put("name", recipe.getName());
			jsonRecipe.put("filename", recipe.getFile().getName());
			jsonRecipe.put("isfinal", recipe.isFinal());
			
			JSONArray jsonIngredients = new JSONArray();
			
			for (Ingredient ingredient : recipe.getVariables().values()) {
				JSONObject jsonIngredient = new JSONObject();
				jsonIngredient.put("description", ingredient.getDescription());
				jsonIngredient.put("varname", ingredient.getVarName());
				jsonIngredient.put("varvalue", ingredient.getVarValue());
				jsonIngredients.put(jsonIngredient);
			}

			jsonRecipe.put("ingredients", jsonIngredients);
			jsonRecipes.put(jsonRecipe);
		}
		this.recipesJson = jsonRecipes.toString();
		
		return true;
	}
	
	public final Map<String, Recipe> getRecipes() {
		return recipes;
	}
}
