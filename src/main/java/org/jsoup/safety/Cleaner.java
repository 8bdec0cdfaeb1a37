/*
 * Copies a document's body into a fresh shell document, keeping only whitelisted tags and
 * attributes plus all text, and counting every node and attribute dropped. clean returns the copy,
 * and isValid runs the same copy and reports whether nothing was dropped. A CleaningVisitor walks
 * the source with NodeTraversor: head copies a safe element and descends into the copy, and tail
 * climbs back up. An unsafe element's children are still visited and land under the nearest safe
 * copied ancestor. For example, with script not allowed, script with text "x" counts one removal,
 * and "x" is appended to the copy's parent.
 */
package org.jsoup.safety;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class Cleaner {
    private Whitelist whitelist;

    public Cleaner(Whitelist whitelist) {
        Validate.notNull(whitelist);
        this.whitelist = whitelist;
    }

    public Document clean(Document dirtyDocument) {
        Validate.notNull(dirtyDocument);

        Document clean = Document.createShell(dirtyDocument.baseUri());
        if (dirtyDocument.body() != null) // frameset documents won't have a body. the clean doc will have empty body.
            countRemovedNodes(dirtyDocument.body(), clean.body());
        return clean;
    }

    public boolean isValid(Document dirtyDocument) {
        Validate.notNull(dirtyDocument);

        Document clean = Document.createShell(dirtyDocument.baseUri());
        // Copies into a throwaway shell only to get the discard count; the copy is discarded.
        int numDiscarded = countRemovedNodes(dirtyDocument.body(), clean.body());
        return numDiscarded == 0;
    }
    
    private int countRemovedNodes(Element source, Element dest) {
        CleaningVisitor cleaningVisitor = new CleaningVisitor(source, dest);
        new NodeTraversor(cleaningVisitor).traverse(source);
        // The total covers dropped elements, dropped non-text nodes and dropped attributes.
        return cleaningVisitor.numRemoved;
    }

    /**
     * Iterates the input and copies trusted nodes (tags, attributes, text) into the destination.
     */
    private final class CleaningVisitor implements NodeVisitor {
        private int numRemoved = 0;
        private final Element root;
        private Element destination; // current element we are working on

        private CleaningVisitor(Element root, Element destination) {
            this.root = root;
            this.destination = destination;
        }

        @Override public void head(Node source, int depth) {
            if (source instanceof Element) {
                Element sourceEl = (Element) source;

                // The root body itself is not counted when unsafe; its children then go straight
                // into the destination body.
                if (whitelist.isSafeTag(sourceEl.tagName())) {
                    ElementMeta meta = createSafeElement(sourceEl);
                    Element destChild = meta.node;
                    destination.appendChild(destChild);
                    // Discarded attributes count toward the total even when their element is kept.
                    numRemoved += meta.numDiscarded;
                    // Descending here is undone in tail, so the copy's nesting mirrors the
                    // source's for safe elements.
                    destination = destChild;
                } else if (source != root) { // not a safe element or the root node, so skip
                    numRemoved++;
                }
            } else if (source instanceof TextNode) {
                TextNode sourceText = (TextNode) source;
                // Text is copied whole into the current destination, so text under unsafe tags
                // survives.
                TextNode destText = new TextNode(sourceText.getWholeText(), source.baseUri());
                destination.appendChild(destText);
            } else { // skip.
                // Nodes that are neither elements nor text, such as comments, are dropped and
                // counted.
                numRemoved++;
            }
        }

        @Override public void tail(Node source, int depth) {
            // This test must match head's, so every descent there has exactly one climb here; a
            // mismatch would leave destination at the wrong level.
            if (source instanceof Element && whitelist.isSafeTag(source.nodeName())) {
                destination = destination.parent();
            }
        }
    }

    private static class ElementMeta {
        Element node;
        int numDiscarded;

        ElementMeta(Element node, int numDiscarded) {
            this.node = node;
            this.numDiscarded = numDiscarded;
        }
    }

    /**
     * Create a new safe element from the source element, with a subset of its attributes and descendants
     */
    private ElementMeta createSafeElement(Element sourceEl) {
        String sourceTag = sourceEl.tagName();
        Attributes destAttrs = new Attributes();
        // The copy starts without children; traversal fills them in later through head.
        Element dest = new Element(Tag.valueOf(sourceTag), sourceEl.baseUri(), destAttrs);
        int numDiscarded = 0;

        for (Attribute sourceAttr : sourceEl.attributes()) {
            if (whitelist.isSafeAttribute(sourceTag, sourceEl, sourceAttr))
                destAttrs.put(sourceAttr);
            else
                numDiscarded++;
        }
        // Enforced attributes are added after filtering, so any with the same name replaces the
        // copied source value and is not counted as discarded.
        Attributes enforcedAttrs = whitelist.getEnforcedAttributes(sourceTag);
        destAttrs.addAll(enforcedAttrs);

        return new ElementMeta(dest, numDiscarded);
    }
}
