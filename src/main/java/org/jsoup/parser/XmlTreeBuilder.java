/*
 * Builds a document tree from XML tokens without any HTML repair rules. The stack starts with the
 * document, so top-level nodes attach to it. A start tag appends an element and pushes it unless
 * it is self-closing. An end tag pops back to the nearest open element of that name. Text,
 * comments, declarations and doctypes are appended to the current element. parseFragment runs the
 * same process and returns the document's top-level nodes instead of the document.
 */
package org.jsoup.parser;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.nodes.XmlDeclaration;

import java.util.Iterator;
import java.util.List;

public class XmlTreeBuilder extends TreeBuilder {

    public XmlTreeBuilder() {
    }
    
    private void insertNode(Node node) {
        currentElement().appendChild(node);
    }

    private void popStackToClose(Token.EndTag endTag) {

        // see if there is an element with the same name on the stack. If so, first pop everything off until we
        // get to that element. Doing it this way means if there are EOFs, etc, the stack is not bashed

        String elName = endTag.name();
        Iterator<Element> it = stack.descendingIterator();

        Element firstFound = null;
        while (it.hasNext()) {
            Element next = it.next();
            if (next.nodeName().equals(elName)) {
                firstFound = next;
                break;
            }
        }
        if (firstFound == null)
            return; // not found, skip

        // Second pass removes from the top down through the match. For example, with stack [doc,
        // a, b, c] an end tag "b" removes c and b and leaves [doc, a]. An end tag named nothing on
        // the stack returned above and left it unchanged.
        it = stack.descendingIterator();
        while (it.hasNext()) {
            Element next = it.next();
            if (next == firstFound) {
                it.remove();
                break;
            } else {
                it.remove();
            }
        }
    }

    @Override
    protected void initialiseParse(String input, String baseUri, ParseErrorList settings) {
        super.initialiseParse(input, baseUri, settings);
        // Seeding the stack with the document makes currentElement valid before the first tag and
        // gives top-level nodes their parent.
        stack.add(doc);
    }

    @Override
    protected boolean process(Token token) {

        switch (token.type) {
            case StartTag:
                insertStartTag(token.asStartTag());
                break;
            case EndTag:
                popStackToClose(token.asEndTag());
                break;
            case Comment:
                insertComment(token.asComment());
                break;
            case Character:
                insertCharacter(token.asCharacter());
                break;
            case Doctype:
                insertDoctype(token.asDoctype());
                break;
            case EOF:
                // EOF needs no work: elements still open stay where they were appended.
                break;
            default:
                // Any token type not listed above aborts the parse through Validate.fail.
                Validate.fail("Unexpected token type: " + token.type);
        }
        return true;
    }

    Element insertStartTag(Token.StartTag startTag) {
        Tag tag = Tag.valueOf(startTag.name());
        // The element reuses the token's attributes object directly.
        Element el = new Element(tag, baseUri, startTag.attributes);
        insertNode(el);
        // A self-closing element is appended but never pushed, so the nodes after it become its
        // siblings. The tokeniser is told the flag was handled, and the Tag is marked self-closing
        // if it was not already.
        if (startTag.isSelfClosing()) {
            tokeniser.acknowledgeSelfClosingFlag();
            if (!tag.isSelfClosing())
                tag.setSelfClosing();
        } else {
            stack.add(el);
        }
        return el;
    }

    void insertCharacter(Token.Character characterToken) {
        Node node = new TextNode(characterToken.getData(), baseUri);
        insertNode(node);
    }

    void insertComment(Token.Comment commentToken) {
        Comment comment = new Comment(commentToken.getData(), baseUri);
        Node insert = comment;
        if (commentToken.bogus) { // xml declarations are emitted as bogus comments (which is right for html, but not xml)
            String data = comment.getData();
            // Example: bogus data "?xml version" becomes a declaration with text "xml version";
            // the third argument is true only for data starting with "!". Data of one character,
            // such as "?", stays a plain comment.
            if (data.length() > 1 && (data.startsWith("!") || data.startsWith("?"))) {
                String declaration = data.substring(1);
                insert = new XmlDeclaration(declaration, comment.baseUri(), data.startsWith("!"));
            }
        }
        insertNode(insert);
    }

    void insertDoctype(Token.Doctype doctypeToken) {
        DocumentType doctypeNode = new DocumentType(
                doctypeToken.getName(), doctypeToken.getPublicIdentifier(), doctypeToken.getSystemIdentifier(), baseUri);
        insertNode(doctypeNode);
    }

    List<Node> parseFragment(String inputFragment, String baseUri, ParseErrorList settings) {
        initialiseParse(inputFragment, baseUri, settings);
        runParser();
        // The fragment's nodes are the document's direct children, because the document is the
        // stack's root.
        return doc.childNodes();
    }
}
