/*
 * Base of the token-driven parsers. parse and parseInput call initialiseParse, which builds a
 * fresh document, reader, tokeniser and element stack. runParser then pulls tokens one at a time
 * and hands each to the subclass's process until EOF. Subclasses build the tree from the shared
 * stack, whose last element is where new nodes go, and can extend initialiseParse to seed that
 * stack. All of this state is replaced on every parse, so one builder holds only its latest
 * document.
 */
package org.jsoup.parser;

import org.jsoup.helper.DescendableLinkedList;
import org.jsoup.helper.Validate;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

abstract class TreeBuilder {
    protected Document doc;
    CharacterReader reader;
    Tokeniser tokeniser;
    protected DescendableLinkedList<Element> stack;
    protected String baseUri; // current base uri, for creating new elements
    protected Token currentToken;
    protected ParseErrorList settings;

    protected Element currentElement() {
        // The end of the list is the top of the stack, the element that receives new children.
        return stack.getLast();
    }

    protected void initialiseParse(String input, String baseUri, ParseErrorList settings) {
        Validate.notNull(input, "String input must not be null");
        Validate.notNull(baseUri, "BaseURI must not be null");

        doc = new Document(baseUri);
        reader = new CharacterReader(input);
        this.settings = settings;
        tokeniser = new Tokeniser(reader, settings);
        stack = new DescendableLinkedList<>();
        this.baseUri = baseUri;
    }

    Document parse(String input, String baseUri) {
        // Parses with the noTracking error list.
        return parseInput(input, baseUri, ParseErrorList.noTracking());
    }

    Document parseInput(String input, String baseUri, ParseErrorList settings) {
        initialiseParse(input, baseUri, settings);
        runParser();
        return doc;
    }

    protected void runParser() {
        while (true) {
            Token token = tokeniser.read();
            process(token);

            // The EOF token is passed to process before the loop stops, so subclasses can react to
            // the end of input.
            if (token.type == Token.TokenType.EOF)
                break;
        }
    }

    protected abstract boolean process(Token token);
}
