/*
 * Holds the whole state of a workflow and translation server in memory, read once from a data
 * file. That state covers users with passwords and groups, workflows as states with their outgoing
 * transitions, inbox entries with text, history and attachments, and a translation memory of
 * sentence pairs. Every non-private method is synchronized on the instance, so calls from several
 * threads see one consistent state. Claims and moves change entries in place. Moving along
 * to-import-translation copies the uploaded XLIFF pairs into the memory that matches and
 * statistics read. A state with no transitions counts as final, and its entries appear in no
 * inbox.
 */
package com.elnenex.stubs;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.model.util.MimeType;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.Paging;
import com.elnenex.core.service.util.xml.DOM4J;
import com.elnenex.translation.client.MatchedSentenceDetails;
import com.elnenex.translation.client.PublicationTypeUsageDetails;
import com.elnenex.translation.client.TranslationStatisticsDetails;
import com.elnenex.translation.client.util.MixedContentSentenceParser.SentenceDiscriminator;
import com.elnenex.translation.client.util.Sentences;
import com.elnenex.translation.client.workflow.TranslationInboxEntry;
import com.elnenex.workflow.client.AttachmentDetails;
import com.elnenex.workflow.client.IllegalArgumentException;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.MIMEContent;
import com.elnenex.workflow.client.Parameter;
import com.elnenex.workflow.client.ParameterType;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;
import com.elnenex.workflow.client.WorkflowHistoryEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Replaces the translation agency's server: its data and what its services do with it. The data
 * comes from a file that a user can write (see stubs/sample-data.xml) and is kept in memory.
 */
public class StubData {

	/** One step of a workflow: a transition and the state it leads to. */
	static class Step {
		final Transition transition;
		final String target;

		Step(Transition transition, String target) {
			this.transition = transition;
			this.target = target;
		}
	}

	/** An inbox entry with its document, translation, history and attachments. */
	static class Task {
		long id;
		String workflow;
		String state;
		String group;
		String assignee;
		String description;
		long relatedObjectId;
		String relatedObjectClassname;
		Locale source;
		Locale target;
		Date due;
		Date created;
		Long parent;
		List<String> types = new ArrayList<>();
		String document;
		String text;
		List<String[]> translation;
		final List<WorkflowHistoryEntry> history = new ArrayList<>();
		final List<Object[]> attachments = new ArrayList<>();

		TranslationInboxEntry toEntry() {
			return new TranslationInboxEntry(id, workflow, created, new State(state), assignee == null, description, attachments.size(),
					relatedObjectId, relatedObjectClassname, "document", 1, source, target, due, false, null, relatedObjectId);
		}
	}

	/** Property paths of the page commands, with the value each reads from a task. */
	private static final Map<String, Function<Task, Object>> PROPERTIES = new LinkedHashMap<>();

	static {
		PROPERTIES.put("id", task -> task.id);
		PROPERTIES.put("creationDate", task -> task.created);
		PROPERTIES.put("workflowObject.description", task -> task.description);
		PROPERTIES.put("workflowObject.objectId", task -> task.relatedObjectId);
		PROPERTIES.put("workflowObject.dueDate", task -> task.due);
		PROPERTIES.put("workflowObject.objectClassname", task -> task.relatedObjectClassname);
		PROPERTIES.put("workflowObject.sourceLocale", task -> task.source == null ? null : task.source.name());
		PROPERTIES.put("workflowObject.targetLocale", task -> task.target == null ? null : task.target.name());
	}

	final String coreVersion;
	final int revision;
	private final Map<String, String> passwords = new LinkedHashMap<>();
	private final Map<String, Set<String>> groups = new LinkedHashMap<>();
	private final Map<String, Map<String, List<Step>>> workflows = new LinkedHashMap<>();
	private final Map<Long, Task> tasks = new LinkedHashMap<>();
	/** Translation memory: source locale, target locale, source sentence, translated sentence. */
	private final List<String[]> memory = new ArrayList<>();
	private long lastAttachmentId = 0;

	/**
	 * Reads the data file.
	 * @param path path of the data file
	 */
	public StubData(String path) throws IOException, ParseException {
		Element root = DOM4J.parse(new FileInputStream(path)).getRootElement();
		coreVersion = root.attributeValue("coreVersion");
		revision = Integer.parseInt(root.attributeValue("revision", "0"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		for (Element user : elements(root, "user")) {
			passwords.put(user.attributeValue("name"), user.attributeValue("password"));
			groups.put(user.attributeValue("name"), new HashSet<>(Arrays.asList(user.attributeValue("groups", "").split(","))));
		}
		for (Element workflow : elements(root, "workflow")) {
			Map<String, List<Step>> states = new LinkedHashMap<>();
			for (Element state : elements(workflow, "state")) {
				List<Step> steps = new ArrayList<>();
				for (Element transition : elements(state, "transition")) {
					List<Parameter> parameters = new ArrayList<>();
					for (Element parameter : elements(transition, "parameter")) {
						parameters.add(new Parameter(parameter.attributeValue("name"), ParameterType.valueOf(parameter.attributeValue("type", "STRING")),
								Boolean.parseBoolean(parameter.attributeValue("mandatory")), false));
					}
					steps.add(new Step(new Transition(transition.attributeValue("id"), parameters), transition.attributeValue("to")));
				}
				states.put(state.attributeValue("id"), steps);
			}
			workflows.put(workflow.attributeValue("id"), states);
		}
		for (Element element : elements(root, "entry")) {
			Task task = new Task();
			task.id = Long.parseLong(element.attributeValue("id"));
			task.workflow = element.attributeValue("workflow");
			task.state = element.attributeValue("state");
			task.group = element.attributeValue("group");
			task.assignee = element.attributeValue("assignee");
			task.description = element.attributeValue("description");
			task.relatedObjectId = Long.parseLong(element.attributeValue("relatedObjectId", "0"));
			task.relatedObjectClassname = element.attributeValue("relatedObjectClassname");
			task.source = element.attributeValue("source") == null ? null : Locale.valueOf(element.attributeValue("source"));
			task.target = element.attributeValue("target") == null ? null : Locale.valueOf(element.attributeValue("target"));
			task.due = element.attributeValue("due") == null ? null : dateFormat.parse(element.attributeValue("due"));
			task.created = element.attributeValue("created") == null ? null : dateFormat.parse(element.attributeValue("created"));
			task.parent = element.attributeValue("parent") == null ? null : Long.valueOf(element.attributeValue("parent"));
			if (element.attributeValue("types") != null) {
				task.types.addAll(Arrays.asList(element.attributeValue("types").split(",")));
			}
			task.document = element.attributeValue("document", "document-" + task.id + ".xml");
			task.text = element.elementText("text");
			tasks.put(task.id, task);
		}
		for (Element pair : elements(root, "memory")) {
			memory.add(new String[] {pair.attributeValue("source"), pair.attributeValue("target"), pair.elementText("source"), pair.elementText("target")});
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element parent, String name) {
		return parent.elements(name);
	}

	/**
	 * Whether the password is the user's.
	 */
	synchronized boolean checkPassword(String username, String password) {
		return password != null && password.equals(passwords.get(username));
	}

	// workflow service

	private boolean isFinal(Task task) {
		List<Step> steps = workflows.get(task.workflow).get(task.state);
		return steps == null || steps.isEmpty();
	}

	/**
	 * A user's inbox: the entries not in a final state that are the user's or open to one of the
	 * user's groups.
	 */
	private boolean inInbox(Task task, String user) {
		return !isFinal(task) && (user.equals(task.assignee) || (task.assignee == null && groups.get(user).contains(task.group)));
	}

	/**
	 * The user's inbox, restricted to a workflow, a state, ids and a parent where they are given,
	 * then filtered, sorted and paged by the page command's query.
	 */
	synchronized List<TranslationInboxEntry> inbox(String user, String workflow, String state, Collection<Long> ids, Long parent,
			Map<String, String> query, boolean paged) {
		List<Task> found = new ArrayList<>();
		for (Task task : tasks.values()) {
			if (inInbox(task, user) && (workflow == null || workflow.equals(task.workflow)) && (state == null || state.equals(task.state))
					&& (ids == null || ids.contains(task.id)) && (parent == null || parent.equals(task.parent)) && matches(task, query)) {
				found.add(task);
			}
		}
		String sortBy = query.get("sortingOrderBy");
		if (sortBy != null) {
			Comparator<Task> order = Comparator.comparing(task -> (Comparable<Object>) property(task, sortBy),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			found.sort(Boolean.parseBoolean(query.get("sortingOrderDesc")) ? order.reversed() : order);
		}
		if (paged && query.containsKey("pagingPageSize") && !found.isEmpty()) {
			List<List<Task>> pages = Paging.getPages(found, Integer.parseInt(query.get("pagingPageSize")));
			int page = Integer.parseInt(query.getOrDefault("pagingCurrentPage", "0"));
			found = page < pages.size() ? pages.get(page) : new ArrayList<>();
		}
		List<TranslationInboxEntry> entries = new ArrayList<>();
		for (Task task : found) {
			entries.add(task.toEntry());
		}
		return entries;
	}

	private static Object property(Task task, String path) {
		Function<Task, Object> property = PROPERTIES.get(path);
		if (property == null) {
			throw new IllegalArgumentException("Unknown property: " + path);
		}
		return property.apply(task);
	}

	/**
	 * Like filters match a part of the text, whatever its case; equals and long filters the whole
	 * value.
	 */
	private static boolean matches(Task task, Map<String, String> query) {
		for (Map.Entry<String, String> parameter : query.entrySet()) {
			String name = parameter.getKey();
			if (!name.endsWith("]") || name.indexOf('[') == -1) {
				continue;
			}
			String kind = name.substring(0, name.indexOf('['));
			Object value = property(task, name.substring(name.indexOf('[') + 1, name.length() - 1));
			if (kind.equals("filteringTextLikeFilters")) {
				if (value == null || !value.toString().toLowerCase().contains(parameter.getValue().toLowerCase())) {
					return false;
				}
			} else if (kind.equals("filteringTextEqualsFilters") || kind.equals("filteringLongFilters")) {
				if (value == null || !value.toString().equals(parameter.getValue())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The ids that are not, or no longer, in the user's inbox of the workflow.
	 */
	synchronized List<Long> removed(String user, String workflow, Collection<Long> ids) {
		List<Long> removed = new ArrayList<>();
		for (Long id : ids) {
			Task task = tasks.get(id);
			if (task == null || !workflow.equals(task.workflow) || !inInbox(task, user)) {
				removed.add(id);
			}
		}
		return removed;
	}

	synchronized List<State> states(String workflow) {
		List<State> states = new ArrayList<>();
		for (Map.Entry<String, Map<String, List<Step>>> entry : workflows.entrySet()) {
			if (workflow == null || workflow.equals(entry.getKey())) {
				for (String state : entry.getValue().keySet()) {
					states.add(new State(state));
				}
			}
		}
		return states;
	}

	synchronized List<Transition> transitions(String workflow, String state) {
		if (!workflows.containsKey(workflow) || !workflows.get(workflow).containsKey(state)) {
			throw new IllegalArgumentException("No state " + state + " in workflow " + workflow);
		}
		List<Transition> transitions = new ArrayList<>();
		for (Step step : workflows.get(workflow).get(state)) {
			transitions.add(step.transition);
		}
		return transitions;
	}

	private Task task(long id) throws ObjectNotFoundException {
		Task task = tasks.get(id);
		if (task == null) {
			throw new ObjectNotFoundException("No inbox entry " + id);
		}
		return task;
	}

	/**
	 * An entry in the user's inbox and claimed by the user, else IllegalStateException.
	 */
	private Task own(long id, String user) throws ObjectNotFoundException, IllegalStateException {
		Task task = task(id);
		if (!user.equals(task.assignee)) {
			throw new IllegalStateException("Inbox entry " + id + " is not claimed by " + user);
		}
		if (isFinal(task)) {
			throw new IllegalStateException("Inbox entry " + id + " is in the final state " + task.state);
		}
		return task;
	}

	private void record(Task task, String user) {
		task.history.add(new WorkflowHistoryEntry(new Date(), new State(task.state), user, null, task.workflow, task.attachments.size()));
	}

	/**
	 * Claims entries open to one of the user's groups; all or none.
	 */
	synchronized void claim(String user, Collection<Long> ids) throws ObjectNotFoundException, IllegalStateException {
		for (Long id : ids) {
			Task task = task(id);
			if (task.assignee != null ? !user.equals(task.assignee) : !groups.get(user).contains(task.group)) {
				throw new IllegalStateException("Inbox entry " + id + " cannot be claimed by " + user);
			}
		}
		for (Long id : ids) {
			Task task = tasks.get(id);
			if (task.assignee == null) {
				task.assignee = user;
				record(task, user);
			}
		}
	}

	/**
	 * Moves an entry along a transition of its state, with its mandatory parameters. Along
	 * to-import-translation, the uploaded translation goes into the translation memory.
	 */
	synchronized void move(String user, long id, Transition transition) throws ObjectNotFoundException, IllegalStateException {
		Task task = own(id, user);
		Step step = null;
		for (Step candidate : workflows.get(task.workflow).get(task.state)) {
			if (candidate.transition.getId().equals(transition.getId())) {
				step = candidate;
			}
		}
		if (step == null) {
			throw new IllegalArgumentException("No transition " + transition.getId() + " from state " + task.state);
		}
		for (Parameter declared : step.transition.getParameters()) {
			Object value = null;
			for (Parameter given : transition.getParameters()) {
				if (given.getName().equals(declared.getName())) {
					value = given.getValue();
				}
			}
			if (declared.isMandatory() && (value == null || value.toString().isEmpty())) {
				throw new ValidationException("Parameter " + declared.getName() + " is mandatory");
			}
		}
		if (transition.getId().equals("to-import-translation")) {
			if (task.translation == null) {
				throw new ValidationException("No translation uploaded for inbox entry " + id);
			}
			for (String[] pair : task.translation) {
				memory.add(new String[] {task.source.name(), task.target.name(), pair[0], pair[1]});
			}
		}
		task.state = step.target;
		record(task, user);
	}

	synchronized List<WorkflowHistoryEntry> history(long id) throws ObjectNotFoundException {
		return new ArrayList<>(task(id).history);
	}

	synchronized void attach(String user, long id, String filename, String description, byte[] bytes)
			throws ObjectNotFoundException, IllegalStateException {
		Task task = own(id, user);
		MimeType type = MimeType.BINARY;
		for (MimeType candidate : MimeType.values()) {
			if (Arrays.asList(candidate.getFileExtensions()).contains(filename.substring(filename.lastIndexOf('.') + 1).toLowerCase())) {
				type = candidate;
				break;
			}
		}
		task.attachments.add(new Object[] {new AttachmentDetails(++lastAttachmentId, filename, description, type, bytes.length), bytes});
	}

	synchronized List<AttachmentDetails> attachments(long id) throws ObjectNotFoundException {
		List<AttachmentDetails> details = new ArrayList<>();
		for (Object[] attachment : task(id).attachments) {
			details.add((AttachmentDetails) attachment[0]);
		}
		return details;
	}

	synchronized MIMEContent attachment(long id, long attachmentId) throws ObjectNotFoundException {
		for (Object[] attachment : task(id).attachments) {
			if (((AttachmentDetails) attachment[0]).getId() == attachmentId) {
				return new MIMEContent(((AttachmentDetails) attachment[0]).getContentType(), StandardCharsets.UTF_8, (byte[]) attachment[1]);
			}
		}
		throw new ObjectNotFoundException("No attachment " + attachmentId + " of inbox entry " + id);
	}

	// translation service

	private static List<String> sentences(Task task) {
		try {
			return Sentences.identifySentences(task.text, task.source).get(SentenceDiscriminator.CRC);
		} catch (UnsupportedOperationException e) {
			return Arrays.asList(task.text.trim());
		}
	}

	/**
	 * The entry's XLIFF 1.2: one trans-unit per sentence of its text.
	 */
	synchronized String xliff(String user, long id) throws ObjectNotFoundException, IllegalStateException {
		Task task = own(id, user);
		Document xliff = DOM4J.parse("<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file datatype=\"plaintext\"><body/></file></xliff>");
		Element file = xliff.getRootElement().element("file");
		file.addAttribute("original", task.document);
		file.addAttribute("source-language", task.source.getRFC4646Code());
		file.addAttribute("target-language", task.target.getRFC4646Code());
		int unit = 0;
		for (String sentence : sentences(task)) {
			Element transUnit = file.element("body").addElement("trans-unit", file.getNamespaceURI()).addAttribute("id", String.valueOf(++unit));
			transUnit.addElement("source", file.getNamespaceURI()).setText(sentence);
		}
		return xliff.asXML();
	}

	/**
	 * Keeps an uploaded XLIFF as the entry's translation: its source and target pairs.
	 */
	synchronized void upload(String user, long id, String content) throws ObjectNotFoundException, IllegalStateException {
		Task task = own(id, user);
		Element root = DOM4J.parse(content).getRootElement();
		if (!root.getName().equals("xliff") || root.element("file") == null) {
			throw new ValidationException("Not an XLIFF document");
		}
		List<String[]> pairs = new ArrayList<>();
		for (Object node : root.selectNodes("//*[local-name()='trans-unit']")) {
			Element unit = (Element) node;
			if (unit.element("source") != null && unit.element("target") != null && !unit.elementText("target").isEmpty()) {
				pairs.add(new String[] {unit.elementText("source"), unit.elementText("target")});
			}
		}
		task.translation = pairs;
	}

	private boolean remembered(Task task, String sentence) {
		for (String[] pair : memory) {
			if (pair[0].equals(task.source.name()) && pair[1].equals(task.target.name()) && pair[2].equals(sentence)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Words and characters of each entry's sentences, counted as new or as exact matches of the
	 * translation memory.
	 */
	synchronized Map<TranslationInboxEntry, TranslationStatisticsDetails> statistics(Collection<Long> ids) throws ObjectNotFoundException {
		Map<TranslationInboxEntry, TranslationStatisticsDetails> statistics = new LinkedHashMap<>();
		for (Long id : ids) {
			Task task = task(id);
			TranslationStatisticsDetails details = new TranslationStatisticsDetails(id);
			details.setDocumentId(task.relatedObjectId);
			for (String sentence : sentences(task)) {
				int words = sentence.trim().split("\\s+").length;
				if (remembered(task, sentence)) {
					details.setExactMatchSentencesWords(details.getExactMatchSentencesWords() + words);
					details.setExactMatchSentencesCharacters(details.getExactMatchSentencesCharacters() + sentence.length());
				} else {
					details.setNewSentencesWords(details.getNewSentencesWords() + words);
					details.setNewSentencesCharacters(details.getNewSentencesCharacters() + sentence.length());
				}
			}
			statistics.put(task.toEntry(), details);
		}
		return statistics;
	}

	synchronized Map<TranslationInboxEntry, PublicationTypeUsageDetails> typeUsages(Collection<Long> ids) throws ObjectNotFoundException {
		Map<TranslationInboxEntry, PublicationTypeUsageDetails> usages = new LinkedHashMap<>();
		for (Long id : ids) {
			Task task = task(id);
			usages.put(task.toEntry(), new PublicationTypeUsageDetails(id, task.types));
		}
		return usages;
	}

	synchronized List<MatchedSentenceDetails> matches(Locale source, String sentence) {
		List<MatchedSentenceDetails> matches = new ArrayList<>();
		for (String[] pair : memory) {
			if (pair[0].equals(source.name()) && pair[2].equals(sentence)) {
				matches.add(new MatchedSentenceDetails(pair[2], pair[3], Locale.valueOf(pair[1])));
			}
		}
		return matches;
	}
}
