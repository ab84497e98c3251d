/*
 * Input: the speech evaluator's result string, XML of this form (positions in 10 ms frames,
 * scores on the 0-5 English scale):
 *
 * <xml_result>
 *   <read_sentence|read_word lan="en" ...>          (the evaluated category)
 *     <rec_paper>
 *       <read_chapter|read_word content=".." total_score="4.5" beg_pos="0" end_pos="300" word_count="6" ...>
 *         <sentence content=".." index="0" beg_pos="0" end_pos="150" total_score="4.25" word_count="3">
 *           <word content=".." index="0" beg_pos="0" end_pos="50" total_score="4.0" .../>
 *           ...
 *         </sentence>
 *         ...
 *       </read_chapter|read_word>
 *     </rec_paper>
 *   </read_sentence|read_word>
 * </xml_result>
 *
 * A read_word category gives an EvalResult; any other gives a SentenceResult. The scored paper
 * becomes one Segment holding its sentences and their words.
 */
package com.privoza.client.model2.parser;

import com.privoza.client.model.phonetics.Segment;
import com.privoza.client.model.phonetics.Sentence;
import com.privoza.client.model.phonetics.Word;
import com.privoza.client.model2.EvalResult;
import com.privoza.client.model2.SentenceResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class ResultParser {

    /**
     * A string that is not such XML gives an empty EvalResult, scored 0.
     */
    public EvalResult parse(String xml) {
        Element root;
        try {
            // Any failure, including a null string (StringReader rejects null), ends in the catch
            // and gives the empty result.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return new EvalResult();
        }
        // Passing null takes the first child element whatever its tag, so both read_sentence and
        // read_word are accepted as the category.
        Element category = firstChild(root, null);
        Element paper = category == null ? null : firstChild(category, "rec_paper");
        // The chapter is the first element under rec_paper, whether it is read_chapter or
        // read_word.
        Element chapter = paper == null ? null : firstChild(paper, null);
        if (chapter == null) {
            return new EvalResult();
        }

        // The category tag alone decides the result type, not the chapter tag.
        EvalResult result = "read_word".equals(category.getTagName()) ? new EvalResult() : new SentenceResult();
        result.text = chapter.getAttribute("content");
        // getAttribute returns an empty string for a missing attribute, and toFloat turns that
        // into 0.
        result.score = toFloat(chapter.getAttribute("total_score"));
        result.wordCount = toInt(chapter.getAttribute("word_count"));

        Segment segment = new Segment();
        segment.text = result.text;
        segment.startTime = toInt(chapter.getAttribute("beg_pos"));
        segment.endTime = toInt(chapter.getAttribute("end_pos"));
        // The cast truncates, so a total_score of 4.5 is stored on the segment as 4.
        segment.score = (int) result.score;
        segment.sentences = new ArrayList<Sentence>();
        for (Element s : children(chapter, "sentence")) {
            Sentence sentence = new Sentence();
            sentence.text = s.getAttribute("content");
            sentence.startTime = toInt(s.getAttribute("beg_pos"));
            sentence.endTime = toInt(s.getAttribute("end_pos"));
            // The sentence score keeps its fraction, unlike the segment and word scores.
            sentence.score = toFloat(s.getAttribute("total_score"));
            sentence.wordCount = toInt(s.getAttribute("word_count"));
            sentence.words = new ArrayList<Word>();
            for (Element w : children(s, "word")) {
                Word word = new Word();
                word.text = w.getAttribute("content");
                word.startTime = toInt(w.getAttribute("beg_pos"));
                word.endTime = toInt(w.getAttribute("end_pos"));
                // This is truncated too: 3.9 becomes 3.
                word.score = (int) toFloat(w.getAttribute("total_score"));
                sentence.words.add(word);
            }
            segment.sentences.add(sentence);
        }
        result.segments = new ArrayList<Segment>();
        result.segments.add(segment);
        return result;
    }

    private static Element firstChild(Element parent, String name) {
        List<Element> list = children(parent, name);
        // Returns null when the parent has no matching child element.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Child elements with the given tag name, or all child elements when name is null.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children are visited, and text or whitespace nodes are skipped.
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static float toFloat(String value) {
        // A value that is not a number throws NumberFormatException, and parse does not catch it.
        return value.isEmpty() ? 0 : Float.parseFloat(value);
    }

    private static int toInt(String value) {
        // A decimal value such as "150.0" also throws here, because only whole numbers parse.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
