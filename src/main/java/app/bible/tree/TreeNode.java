package app.bible.tree;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.core.TranslationManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each node of the navigation tree can have any number of children and two siblings, previous and next.
 */
public class TreeNode
{

	final String name;

	final byte type;

	/**
	 * We store the entire path and extract the first path segment on demand.
	 */
	private final String path;

	@Nullable
	List<TreeNode> children;

	@Nullable
	TreeNode previous;
	@Nullable
	TreeNode next;
	TreeNode parent;

	int order;

	short verseCount;

	boolean downloaded;

	@Nullable
	MenuDb menu;

	/**
	 * Clears this node's flag and the parent's, and returns what the parent's flag was before
	 * clearing. Needs a non-null parent.
	 */
	public boolean takeDownloaded(){
		downloaded = false;
		boolean parentWas = parent.downloaded;
		parent.downloaded = false;
		return parentWas;
	}


	TreeNode(String name, String path, byte type){
		this.name = name;
		this.type = type;
		this.path = path;
		children = new ArrayList<>();
	}


	/**
	 * @return name of this node
	 */
	public final String getName(){
		return name;
	}

	/**
	 * @return the full path, or only its first segment if first is true
	 */
	public final String getPath(boolean first){
		return first ? firstPathSegment(path) : path;
	}

	/**
	 * Text before the first '/', or the whole path if there is none. For example "a/b/c" gives
	 * "a".
	 */
	private static String firstPathSegment(String path){
		int slash = path.indexOf('/');
		return slash >= 0 ? path.substring(0, slash) : path;
	}

	/**
	 * @return the translation code that this node belongs to
	 */
	public final String getTrsCode(){
		return TranslationManager.getCode(menu != null ? menu.getTrsId() : -1);
	}

	/**
	 * @return the translation number that this node belongs to
	 */
	public final int getTrsId(){
		// Without a menu, this falls back to App.trsIndex, while getTrsCode passes -1.
		return menu != null ? menu.getTrsId() : App.trsIndex;
	}


	/**
	 * @return the number of verses of this node
	 */
	public final int getVerseCount(){
		return verseCount;
	}

	/**
	 * @return whether this node is marked as downloaded
	 */
	public final boolean isDownloaded(){
		return downloaded;
	}

	/**
	 * Marks this node as downloaded and sets the parent's downloaded flag to whether
	 * all of the parent's children are downloaded.
	 *
	 * @return the name of the parent if its flag changed, else null
	 */
	@Nullable
	public String checkParentComplete(){
		// The node is marked before the scan, so it counts as downloaded among the parent's
		// children.
		this.downloaded = true;
		boolean top = true;
		// Once top is false it stays false, so top ends true only if every child is downloaded. An
		// empty child list leaves it true.
		for(TreeNode node : parent.children){
			if(!top || !node.downloaded){
				top = false;
			}
		}
		// The parent is written only when its flag differs, so a null return means nothing changed
		// and callers can skip an update.
		boolean unchanged = parent.downloaded == top;
		if(!unchanged){
			parent.downloaded = top;
		}
		return unchanged ? null : parent.name;
	}

	@Override
	@NonNull
	public String toString(){
		StringBuilder sb = new StringBuilder(this.name).append('(');
		sb.append(MenuDb.layoutNames.get(type));
		if(path != null){
			sb.append(",\'").append(path).append('\'');
		}

		if(verseCount != 0){
			sb.append(",verses=").append(verseCount);
		}
		if(downloaded){
			sb.append(",downloaded");
		}
		// Needs a non-null parent. A root without a parent would throw here.
		sb.append(",Parent:").append(parent.name);
		sb.append(')');
		if(children != null){
			for(TreeNode node : children){
				sb.append("\n-  ").append(node.name);
			}
		}
		return sb.toString();
	}


	public final int getChildCount(){
		return children == null ? 0 : children.size();
	}


	public List<String> getChildNames(){
		List<String> ids = new ArrayList<>();
		if(children != null){
			for(TreeNode node : children){
				ids.add(node.getName());
			}
		}
		return ids;
	}

	/**
	 * @return A list of all children's path first segment
	 */
	public List<String> getChildKeys(){
		List<String> titles = new ArrayList<>();
		if(children != null){
			for(TreeNode node : children){
				titles.add(firstPathSegment(node.path));
			}
		}
		return titles;
	}

	@Nullable
	public final TreeNode getFirstChild(){
		return children == null || children.isEmpty() ? null : children.get(0);
	}

	public final List<TreeNode> getChildren(){
		// A null list yields a fresh empty list, so adding to it does not reach this node. A
		// non-null list is returned as is, so changes to it change the tree.
		return children == null ? new LinkedList<TreeNode>() : children;
	}

	public final int getOrder(){

		return order;
	}

	@Nullable
	public final TreeNode getNext(){
		return this.next;
	}

	public final TreeNode getParent(){
		return this.parent;
	}
}
