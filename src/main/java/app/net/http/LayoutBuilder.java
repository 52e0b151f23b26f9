/*
 * Changes the margins, padding and size of an existing Android view in a chained style:
 * getInstance gives a fresh builder, attach records the view and classifies its parent, and
 * setMargin, setSize and setPadding then change it. The parent's class matters because a view's
 * LayoutParams come from the container that holds it, so the parent type picks which LayoutParams
 * subclass to cast to. Each step adds a fragment to a shared static log string. Each step also
 * catches its own exceptions and records "error" instead of throwing, so a chain always gets the
 * builder back.
 */
package app.net.http;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class LayoutBuilder {
	/**
	 * Holds the builder from the latest getInstance call; each call replaces this object rather
	 * than reusing it.
	 */
	private static LayoutBuilder instance = null;
	/**
	 * Holds the type of the target's parent, not of the target itself. It stays null until attach
	 * runs; while it is null, setMargin only prints a message and setSize falls to its generic
	 * branch.
	 */
	private ViewType viewType = null;
	private View target = null;
	/**
	 * Static, so every builder shares it; reset empties it, so each getInstance call starts a new
	 * trace.
	 */
	private static String log = "";

	private static enum ViewType {
		LinearLayout, FrameLayout, RelativeLayout, ImageView, ImageButton, Button, ScrollView, View, GridView, GridLayout
	}

	/**
	 * The first instanceof test that matches decides the result, so the order of the tests
	 * matters. A class that extends a type tested earlier is reported as that earlier type.
	 * Anything unmatched, null included, becomes View, because instanceof is false for null.
	 */
	private static ViewType detectType(View target) {
		try {

			if (target instanceof RelativeLayout) {
				log += " current : RelativeLayout";
				return ViewType.RelativeLayout;

			} else if (target instanceof LinearLayout) {
				log += " current : LinearLayout";
				return ViewType.LinearLayout;

			} else if (target instanceof FrameLayout) {
				log += " current : FrameLayout";
				return ViewType.FrameLayout;

			} else if (target instanceof ImageView) {
				log += " current : ImageView";
				return ViewType.ImageView;

			} else if (target instanceof ImageButton) {
				log += " current : ImageButton";
				return ViewType.ImageButton;

			} else if (target instanceof Button) {
				log += " current : Button";
				return ViewType.Button;

			} else if (target instanceof ScrollView) {
				log += " current : ScrollView";
				return ViewType.ScrollView;

			} else if (target instanceof GridView) {
				log += " current : GridView";
				return ViewType.GridView;

			} else if (target instanceof GridLayout) {
				log += " current : GridLayout";
				return ViewType.GridLayout;
			} 

			else {
				log += " current : View";
				return ViewType.View;
			}

		} catch (Exception e) {
			log += " current : error";
			return null;
		}
	}

	/**
	 * Applies the same ordered tests to getParent(). A view with no parent yields View. A null
	 * target throws inside the try, returns null and logs "parent : error".
	 */
	private static ViewType detectParentType(View target) {
		try {
			if (target.getParent() instanceof RelativeLayout) {
				log += ", parent : RelativeLayout";
				return ViewType.RelativeLayout;

			} else if (target.getParent() instanceof LinearLayout) {
				log += ", parent : LinearLayout";
				return ViewType.LinearLayout;

			} else if (target.getParent() instanceof FrameLayout) {
				log += ", parent : FrameLayout";
				return ViewType.FrameLayout;

			} else if (target.getParent() instanceof ImageView) {
				log += ", parent : ImageView";
				return ViewType.ImageView;

			} else if (target.getParent() instanceof ImageButton) {
				log += ", parent : ImageButton";
				return ViewType.ImageButton;

			} else if (target.getParent() instanceof Button) {
				log += ", parent : Button";
				return ViewType.Button;

			} else if (target.getParent() instanceof ScrollView) {
				log += ", parent : ScrollView";
				return ViewType.ScrollView;

			} else if (target.getParent() instanceof GridView) {
				log += ", parent : GridView";
				return ViewType.GridView;

			} else if (target.getParent() instanceof GridLayout) {
				log += ", parent : GridLayout";
				return ViewType.GridLayout;
			} 

			else {
				log += ", parent : View";
				return ViewType.View;
			}

		} catch (Exception e) {
			log += ", parent : error";
			return null;
		}
	}

	/**
	 * Clears the builder's fields and the shared static log; only getInstance calls it, on the
	 * previous builder.
	 */
	private void reset() {
		viewType = null;
		target = null;
		log = "";
	}

	/**
	 * Always ends with a new builder: any existing one is reset and dropped first, so the second
	 * check is true whenever it is reached. A caller that keeps an older builder can still use it,
	 * but the shared log has been cleared.
	 */
	public static LayoutBuilder getInstance() {
		if (instance != null) {
			instance.reset();
			instance = null;
		}
		if (instance == null) {
			instance = new LayoutBuilder();
		}
		return instance;
	}

	/**
	 * Sets margins through the parent's own LayoutParams subclass, truncating each float toward
	 * zero; for example 12.8 becomes 12 and -0.5 becomes 0.
	 */
	public LayoutBuilder setMargin(float left, float top, float right,
			float bottom) {
		try {
			LinearLayout.LayoutParams linearLayoutParams;
			RelativeLayout.LayoutParams relativeParams;
			FrameLayout.LayoutParams frameParams;
			if (viewType == ViewType.LinearLayout) {
				linearLayoutParams = (LinearLayout.LayoutParams) target
						.getLayoutParams();
				linearLayoutParams.setMargins((int) left, (int) top,
						(int) right, (int) bottom);
				target.setLayoutParams(linearLayoutParams);
			} else if (viewType == ViewType.RelativeLayout) {
				relativeParams = (RelativeLayout.LayoutParams) target
						.getLayoutParams();
				relativeParams.setMargins((int) left, (int) top, (int) right,
						(int) bottom);
				target.setLayoutParams(relativeParams);
			} else if (viewType == ViewType.FrameLayout) {

				frameParams = (FrameLayout.LayoutParams) target
						.getLayoutParams();
				frameParams.setMargins((int) left, (int) top, (int) right,
						(int) bottom);
				target.setLayoutParams(frameParams);
			} else if (viewType == ViewType.ScrollView) {

				// A ScrollView parent is handled with FrameLayout.LayoutParams. A cast that does
				// not match throws ClassCastException, which is caught below and logged as "margin
				// : error".
				frameParams = (FrameLayout.LayoutParams) target
						.getLayoutParams();
				frameParams.setMargins((int) left, (int) top, (int) right,
						(int) bottom);
				target.setLayoutParams(frameParams);
			} else if (viewType == ViewType.GridLayout) {
				// margins are left unchanged inside a GridLayout

			} else {

				// Parents without margin params (plain View, GridView and the rest) only get this
				// console message.
				System.out.println("LayoutOptions : margin : can not modify");
			}
			// This runs after the branches, so the entry records the requested values whether or
			// not any margin changed.
			log += ", margin : left(" + left + ") top(" + top + ") right("
					+ right + ") bottom(" + bottom + ")";
		} catch (Exception e) {
			log += ", margin : error";
		}
		return this;
	}

	public LayoutBuilder setPadding(float left, float top, float right,
			float bottom) {

		// Padding belongs to the view itself, so no parent check is needed; a null target, such as
		// before attach, ends in "padding : error".
		try {
			target.setPadding((int) left, (int) top, (int) right, (int) bottom);
			log += ", padding : left(" + left + ") top(" + top + ") right("
					+ right + ") bottom(" + bottom + ")";
		} catch (Exception e) {
			log += ", padding : error";
		}
		return this;

	}

	// -1 and -3 mean match parent, -2 means wrap content, other values are sizes
	public LayoutBuilder setSize(float width, float height) {
		// Every branch maps width and height the same way. For example, setSize(-3, 150.6f) gives
		// a MATCH_PARENT width and a height of 150.
		try {
			LinearLayout.LayoutParams linearLayoutParams;
			RelativeLayout.LayoutParams relativeParams;
			FrameLayout.LayoutParams frameParams;
			AbsListView.LayoutParams gridParams;
			if (viewType == ViewType.LinearLayout) {
				linearLayoutParams = (LinearLayout.LayoutParams) target
						.getLayoutParams();

				if (width == -1) {
					linearLayoutParams.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					linearLayoutParams.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					linearLayoutParams.width = LayoutParams.MATCH_PARENT;
				} else {
					linearLayoutParams.width = (int) width;
				}

				if (height == -1) {
					linearLayoutParams.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					linearLayoutParams.height = LayoutParams.MATCH_PARENT;
				} else {
					linearLayoutParams.height = (int) height;
				}
				target.setLayoutParams(linearLayoutParams);
			} else if (viewType == ViewType.RelativeLayout) {
				relativeParams = (RelativeLayout.LayoutParams) target
						.getLayoutParams();

				if (width == -1) {
					relativeParams.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					relativeParams.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					relativeParams.width = LayoutParams.MATCH_PARENT;
				} else {
					relativeParams.width = (int) width;
				}

				if (height == -1) {
					relativeParams.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					relativeParams.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					relativeParams.height = LayoutParams.MATCH_PARENT;
				} else {
					relativeParams.height = (int) height;
				}
				target.setLayoutParams(relativeParams);
			} else if (viewType == ViewType.FrameLayout) {
				frameParams = (FrameLayout.LayoutParams) target
						.getLayoutParams();
				if (width == -1) {
					frameParams.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					frameParams.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					frameParams.width = LayoutParams.MATCH_PARENT;
				} else {
					frameParams.width = (int) width;
				}

				if (height == -1) {
					frameParams.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					frameParams.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					frameParams.height = LayoutParams.MATCH_PARENT;
				} else {
					frameParams.height = (int) height;
				}
				target.setLayoutParams(frameParams);
			} else if (viewType == ViewType.ScrollView) {
				frameParams = (FrameLayout.LayoutParams) target
						.getLayoutParams();
				if (width == -1) {
					frameParams.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					frameParams.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					frameParams.width = LayoutParams.MATCH_PARENT;
				} else {
					frameParams.width = (int) width;
				}

				if (height == -1) {
					frameParams.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					frameParams.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					frameParams.height = LayoutParams.MATCH_PARENT;
				} else {
					frameParams.height = (int) height;
				}
				target.setLayoutParams(frameParams);

			} else if (viewType == ViewType.GridView) {
				// A GridView parent gives its children AbsListView.LayoutParams, hence this cast.
				gridParams = (AbsListView.LayoutParams) target
						.getLayoutParams();
				if (width == -1) {
					gridParams.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					gridParams.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					gridParams.width = LayoutParams.MATCH_PARENT;
				} else {
					gridParams.width = (int) width;
				}

				if (height == -1) {
					gridParams.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					gridParams.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					gridParams.height = LayoutParams.MATCH_PARENT;
				} else {
					gridParams.height = (int) height;
				}
				target.setLayoutParams(gridParams);
			} else if (viewType == ViewType.GridLayout) {
				// size is left unchanged inside a GridLayout

			} else {

				// Used for a null viewType or any other parent. It relies on the base
				// ViewGroup.LayoutParams, which every params subclass extends, so no cast is
				// needed. If the view has no LayoutParams yet, the field write throws and "size :
				// error" is logged.
				ViewGroup.LayoutParams param = target.getLayoutParams();
				if (width == -1) {
					param.width = LayoutParams.MATCH_PARENT;
				} else if (width == -2) {
					param.width = LayoutParams.WRAP_CONTENT;
				} else if (width == -3) {
					param.width = LayoutParams.MATCH_PARENT;
				} else {
					param.width = (int) width;
				}

				if (height == -1) {
					param.height = LayoutParams.MATCH_PARENT;
				} else if (height == -2) {
					param.height = LayoutParams.WRAP_CONTENT;
				} else if (height == -3) {
					param.height = LayoutParams.MATCH_PARENT;
				} else {
					param.height = (int) height;
				}

				target.setLayoutParams(param);
			}
			log += ", size : width(" + width + ") height(" + height + ")";
		} catch (Exception e) {
			log += ", size : error";
		}
		return this;
	}

	/**
	 * Must run before the setters, which all read target and viewType. The target's own type is
	 * only logged, since detectType's return value is discarded; viewType comes from the parent.
	 */
	public LayoutBuilder attach(View view){
		try {
			this.target=view;
			detectType(view);
			
			viewType=detectParentType(view);
		} catch (Exception e) {
			log += ", build : error";
		}
		return this;
	}

}
