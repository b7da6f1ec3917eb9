// Stand-in for the host's model library (MITI.sdk): the object tree shared by every model object.
// An object owns children by role (adding one sets its parent) and refers to others by role, both ways;
// delete() detaches it, deletes what it owns and drops its references. Objects sort in creation order.
package MITI.sdk;

import MITI.MIRException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MIRObject extends MIR_Object implements Comparable<MIRObject>, Cloneable {

	/** A sorted set whose first() is null when it is empty. */
	public static class MIRSet<E> extends TreeSet<E> {
		public MIRSet() {
		}

		public MIRSet(Collection<? extends E> items) {
			super(items);
		}

		@Override
		public E first() {
			return isEmpty() ? null : super.first();
		}
	}

	private static final Map<String, Short> TYPES = Map.ofEntries(Map.entry("Element", (short) 0),
			Map.entry("StoreModel", (short) 2), Map.entry("Transformation", (short) 79),
			Map.entry("Condition", (short) 84), Map.entry("Folder", (short) 157), Map.entry("FolderContent", (short) 158),
			Map.entry("Content", (short) 159), Map.entry("ConnectedTransformation", (short) 220),
			Map.entry("WriterTransformation", (short) 251), Map.entry("TransformationDataAttribute", (short) 255),
			Map.entry("DiModel", (short) 258), Map.entry("ReaderTransformation", (short) 260),
			Map.entry("DirectoryStructureModel", (short) 286), Map.entry("ContainerStep", (short) 315),
			Map.entry("DelimitedFileDescriptor", (short) 325));

	private static long created;

	private long order = ++created;
	private MIRObject parent;
	private String role;
	Map<String, Object> values = new LinkedHashMap<>();
	Map<String, MIRSet<MIRObject>> owned = new LinkedHashMap<>();
	Map<String, MIRSet<MIRObject>> links = new LinkedHashMap<>();
	Map<String, MIRSet<MIRObject>> backs = new LinkedHashMap<>();

	/** The class name without its MIR prefix, of this class or of the nearest named one above it. */
	public String getTypeName() {
		Class<?> c = getClass();
		while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
		return c.getSimpleName().substring(3);
	}

	/** The id of the nearest class, from this one up, that has one; -1 when none has. */
	public short getElementType() {
		return typeOf(getClass());
	}

	public boolean isInstanceOf(short type) {
		for (Class<?> c = getClass(); c != MIR_Object.class; c = c.getSuperclass()) {
			if (typeOf(c) == type) return true;
		}
		return false;
	}

	private static short typeOf(Class<?> c) {
		for (; c != MIR_Object.class; c = c.getSuperclass()) {
			Short type = TYPES.get(c.getSimpleName().replaceFirst("^MIR", ""));
			if (type != null) return type;
		}
		return -1;
	}

	public long getId() {
		return order;
	}

	@Override
	public int compareTo(MIRObject other) {
		return Long.compare(order, other.order);
	}

	// ---- attributes

	protected void set(String key, Object value) {
		values.put(key, value);
	}

	protected String str(String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	protected <T> T val(String key, T defaultValue) {
		@SuppressWarnings("unchecked")
		T value = (T) values.get(key);
		return value == null ? defaultValue : value;
	}

	public String getName() {
		return str("name");
	}

	public void setName(String name) {
		set("name", name);
	}

	/** Sets the name, with a suffix when a sibling of the same role already has it. */
	public void setUniqueName(String name, char separator) {
		String unique = name;
		for (int i = 1; parent != null && hasSibling(unique); i++) unique = name + separator + i;
		setName(unique);
	}

	private boolean hasSibling(String name) {
		for (MIRObject sibling : parent.owned.get(role)) {
			if (sibling != this && sibling.getName().equals(name)) return true;
		}
		return false;
	}

	// ---- owned children

	public MIRObject getParent() {
		return parent;
	}

	protected boolean own(String role, MIRObject child) {
		if (child == null) return false;
		child.detach();
		owned.computeIfAbsent(role, r -> new MIRSet<>()).add(child);
		child.parent = this;
		child.role = role;
		return true;
	}

	protected boolean ownUnique(String role, MIRObject child, char separator) {
		own(role, child);
		child.setUniqueName(child.getName(), separator);
		return true;
	}

	protected void detach() {
		if (parent != null) parent.owned.get(role).remove(this);
		parent = null;
		role = null;
	}

	@SuppressWarnings("unchecked")
	protected <T> MIRSet<T> children(String role) {
		MIRSet<MIRObject> set = owned.get(role);
		return (MIRSet<T>) (set == null ? new MIRSet<>() : new MIRSet<>(set));
	}

	@SuppressWarnings("unchecked")
	protected <T> T named(String role, String name) {
		for (MIRObject child : this.<MIRObject>children(role)) {
			if (child.getName().equals(name)) return (T) child;
		}
		return null;
	}

	// ---- references, kept at both ends

	protected boolean link(String role, MIRObject target, String backRole) {
		if (target == null) return false;
		links.computeIfAbsent(role, r -> new MIRSet<>()).add(target);
		target.backs.computeIfAbsent(backRole, r -> new MIRSet<>()).add(this);
		return true;
	}

	/** Replaces the single reference of a role. */
	protected boolean linkOne(String role, MIRObject target, String backRole) {
		for (MIRObject old : this.<MIRObject>linked(role)) unlink(role, old, backRole);
		return link(role, target, backRole);
	}

	protected void unlink(String role, MIRObject target, String backRole) {
		if (links.containsKey(role)) links.get(role).remove(target);
		if (target.backs.containsKey(backRole)) target.backs.get(backRole).remove(this);
	}

	@SuppressWarnings("unchecked")
	protected <T> MIRSet<T> linked(String role) {
		MIRSet<MIRObject> set = new MIRSet<>();
		if (links.containsKey(role)) set.addAll(links.get(role));
		if (backs.containsKey(role)) set.addAll(backs.get(role));
		return (MIRSet<T>) set;
	}

	protected <T> T linkedOne(String role) {
		return this.<T>linked(role).first();
	}

	// ---- life cycle

	/** Deletes this object and what it owns, and drops every reference to them. */
	public void delete() {
		for (MIRSet<MIRObject> set : new ArrayList<>(owned.values())) {
			for (MIRObject child : new ArrayList<>(set)) child.delete();
		}
		for (MIRSet<MIRObject> set : links.values()) {
			for (MIRObject target : set) target.backs.values().forEach(back -> back.remove(this));
		}
		for (MIRSet<MIRObject> set : backs.values()) {
			for (MIRObject source : set) source.links.values().forEach(link -> link.remove(this));
		}
		links.clear();
		backs.clear();
		detach();
	}

	/** A copy of this object's attributes, without owner, children or references. */
	@Override
	public Object clone() {
		try {
			MIRObject copy = (MIRObject) super.clone();
			copy.order = ++created;
			copy.parent = null;
			copy.role = null;
			copy.values = new LinkedHashMap<>(values);
			copy.owned = new LinkedHashMap<>();
			copy.links = new LinkedHashMap<>();
			copy.backs = new LinkedHashMap<>();
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void depthTraversal(MIRTraversalOperation operation) throws MIRException {
		depthTraversal(operation, true);
	}

	private void depthTraversal(MIRTraversalOperation operation, boolean top) throws MIRException {
		if (!operation.traverse(this)) return;
		operation.pre_process(this, top);
		for (MIRSet<MIRObject> set : new ArrayList<>(owned.values())) {
			for (MIRObject child : new ArrayList<>(set)) child.depthTraversal(operation, false);
		}
		operation.post_process(this);
	}

	// ---- read by the mix manager

	public Map<String, Object> getValues() {
		return values;
	}

	public List<MIRObject> getOwnedObjects() {
		List<MIRObject> all = new ArrayList<>();
		owned.values().forEach(all::addAll);
		return all;
	}

	public Map<String, MIRSet<MIRObject>> getReferences() {
		return links;
	}
}
