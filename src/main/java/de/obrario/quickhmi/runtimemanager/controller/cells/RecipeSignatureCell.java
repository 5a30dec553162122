/*
 * Shows a Recipe in a three-column grid: a fixed 30 px icon, the name stretching across the middle
 * and the modified text in a fixed 120 px column. The icon uses one of two glyphs, colored green
 * or red according to hasValidSignature. Only an invalid signature gets an explanatory tooltip.
 */
package de.obrario.quickhmi.runtimemanager.controller.cells;

import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.servercommons.objects.Recipe;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class RecipeSignatureCell extends ListCell<Recipe> {
	
	private GridPane grid;
	private Label iconLabel;
	private Label iconGlyph;
	private Label titleLabel;
	private Label detailLabel;

	/**
	 * Instantiates a new Recipe signature cell.
	 */
	public RecipeSignatureCell(){
		setPadding(new Insets(0, 0, 0, 0));
		
		grid = new GridPane();
	    grid.setPadding(new Insets(10, 30, 10, 20));
	    grid.setHgap(15);
	    grid.setVgap(5);
	    
	    iconGlyph = new Label();
		iconGlyph.getStyleClass().add("fa_icon");
		iconGlyph.getStyleClass().add("medium");

		iconLabel = new Label();
	    // The glyph is nested as the graphic of iconLabel, so the tooltip sits on the outer label
	    // while the glyph keeps the icon style classes.
	    iconLabel.setGraphic(iconGlyph);
	    
	    titleLabel = new Label();
	    
	    detailLabel = new Label();
	    
	    grid.addRow(0, iconLabel, titleLabel, detailLabel);
	    
	    ColumnConstraints column1 = new ColumnConstraints();
	    column1.setFillWidth(false);
	    column1.setHgrow(Priority.NEVER);
	    column1.setHalignment(HPos.CENTER);
	    // Preferred and maximum widths are both 30, which keeps the icon column fixed.
	    column1.setPrefWidth(30);
	    column1.setMaxWidth(30);
	    grid.getColumnConstraints().add(column1);
	    
	    ColumnConstraints column2 = new ColumnConstraints();
	    column2.setFillWidth(true);
	    // Only the title column grows, taking the width left over by the two fixed columns.
	    column2.setHgrow(Priority.ALWAYS);
	    grid.getColumnConstraints().add(column2);

		ColumnConstraints column3 = new ColumnConstraints();
	    column3.setFillWidth(false);
	    column3.setHgrow(Priority.NEVER);
	    column3.setHalignment(HPos.LEFT);
	    column3.setPrefWidth(120);
	    column3.setMaxWidth(120);
	    grid.getColumnConstraints().add(column3);
	}

	@Override
	protected void updateItem(Recipe item, boolean empty) {
		super.updateItem(item, empty);
		// Empty cells clear their content so a reused cell does not show a previous recipe.
		if (empty || item == null) {
			setText(null);
	        setGraphic(null);
	        setBackground(null);
		} else {
			setText(null);
			
			if (item.hasValidSignature()){
				iconGlyph.setText("\uf00c");
				// The color class is replaced on every update, and the tooltip is cleared, because
				// a reused cell may last have shown an invalid recipe.
				UiUtils.replaceColorStyleClass(iconGlyph, "fa_color_green");
				iconLabel.setTooltip(null);

			} else {
				iconGlyph.setText("\uf00d");
				UiUtils.replaceColorStyleClass(iconGlyph, "fa_color_red");
				// create a tooltip with the error

				iconLabel.setTooltip(new Tooltip("Recipe signature is invalid."));
			}

			titleLabel.setText(item.getName());
			// The modified text is shown as returned, in the 120 px right-hand column.
			detailLabel.setText(item.getModified());
			
			setGraphic(grid);
		}
	}
}
