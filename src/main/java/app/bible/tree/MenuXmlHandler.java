package app.bible.tree;

import app.core.App;
import app.core.TranslationManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class MenuXmlHandler extends DefaultHandler {

    final List<MenuLink> childLinks = new LinkedList<>();
    final List<MenuLink> parentLinks = new LinkedList<>();
    private final MenuDb owner;
    private final Map<String, TreeNode> menusById; // Instance's menus by ID field
    /**
     * One tail per layout index, so nodes of the same layout form a linked list in file order.
     */
    private final TreeNode[] lastByLayout;        // To set doubly linked listing
    private TreeNode current;                     // The current one
    TreeNode firstAudio;
    int audioCount;
    int bookCount;

    MenuXmlHandler(MenuDb owner, Map<String, TreeNode> menusById) {
        this.owner = owner;
        this.menusById = menusById;
        lastByLayout = new TreeNode[MenuDb.layoutNames.size()];
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr) {
        if ("menu".equals(qName)) {
            byte nextLayout;
            String nextName, parentId, nextId;
            nextId = attr.getValue(attr.getIndex("id"));
            // An unknown layout name gives -1, which would fail the array index below.
            nextLayout = (byte) MenuDb.layoutNames.indexOf(attr.getValue(attr.getIndex("layout")));
            parentId = attr.getValue(attr.getIndex("parent"));
            nextName = attr.getValue(attr.getIndex("name"));
            //noinspection ConstantConditions
            parentLinks.add(new MenuLink(nextId, parentId));
            TreeNode node = current = new TreeNode(nextId, nextName, nextLayout);
            switch (nextLayout) {
                case 3: // Book node
                    bookCount++;
                    break;
                case 4: // Audio node
                    // Audio nodes must carry verses and bytes attributes or parsing throws and the
                    // menu load fails.
                    node.verseCount = Short.parseShort(attr.getValue(attr.getIndex("verses")));
                    node.order = Integer.parseInt(attr.getValue(attr.getIndex("bytes")));
                    // The file name uses the app's current translation, not the owner's id, so for
                    // other translations this status may not match.
                    String audioFile = App.playDir + TranslationManager.getCode(App.trsIndex) + "_" +
                            nextId + TranslationManager.getCurrentSuffix();
                    // An audio node is downloaded when its audio file exists
                    node.downloaded = new File(audioFile).exists();
                    audioCount++;
                    if (firstAudio == null) firstAudio = node;
                    break;
            }
            // This will make for bi-directional nodes that can be easily iterated back and forth
            // by layouts
            node.previous = lastByLayout[nextLayout];
            if (node.previous != null) node.previous.next = node;
            lastByLayout[nextLayout] = node;
            // Add to the parent Translation's node/search caches
            owner.addMenu(node);
            // A repeated id replaces the earlier node in the map, but both stay in the menu list.
            menusById.put(nextId, current);
        } else if ("child".equals(qName)) {
            // The parent is the current menu, so we're only saving our child entry
            String id = attr.getValue(attr.getIndex("id"));
            //noinspection ConstantConditions
            childLinks.add(new MenuLink(current.name, id));
        }
    }
}
