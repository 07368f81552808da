// Stand-in for the landscape server (SLD): its data, held in memory. Entity sets are lists of
// entities (maps) keyed by an integer "ID"; navigation properties join sets by a key field.
package stubs.sld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SldStore {

    public static final String KEY = "ID";

    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static final Pattern CONDITION = Pattern
            .compile("\\s*([\\w/]+)\\s+eq\\s+('(?:[^']|'')*'|[^\\s)]+)\\s*(?:and\\s+|$)", Pattern.CASE_INSENSITIVE);

    /** A navigation property: many = the "to" entities whose key field holds the ID; else the one whose ID the key field holds. */
    static class Link {
        String from;
        String name;
        String to;
        String key;
        boolean many;
    }

    static class Data {
        Map<String, List<Map<String, Object>>> entitySets;
        List<Link> navigation;
        List<String> serviceTokens;
    }

    private final Map<String, List<Map<String, Object>>> sets = new LinkedHashMap<String, List<Map<String, Object>>>();
    private final Map<String, Link> links = new HashMap<String, Link>();
    private final Set<String> serviceTokens = new HashSet<String>();

    /**
     * Adds the entity sets (a set of the same name is replaced), navigation properties and service tokens
     * of a JSON data file: {"serviceTokens": [...], "entitySets": {"Name": [{"ID": 1, ...}]}, "navigation":
     * [{"from": "A", "name": "Bs", "to": "B", "key": "AID", "many": true}]}.
     */
    public synchronized void load(Reader json) {
        Data data = GSON.fromJson(json, Data.class);
        if (data.entitySets != null) {
            for (Map.Entry<String, List<Map<String, Object>>> set : data.entitySets.entrySet()) {
                sets.put(set.getKey(), new ArrayList<Map<String, Object>>(set.getValue()));
            }
        }
        if (data.navigation != null) {
            for (Link link : data.navigation) {
                links.put(link.from + "/" + link.name, link);
            }
        }
        if (data.serviceTokens != null) {
            serviceTokens.addAll(data.serviceTokens);
        }
    }

    public synchronized boolean isServiceToken(String token) {
        return serviceTokens.contains(token);
    }

    /**
     * @param filter an OData $filter of "Field eq value" conditions joined by "and" (null for all);
     *        a field may be a path into a complex value (CompanyDatabase/Name)
     */
    public synchronized List<Map<String, Object>> query(String set, String filter) throws SldException {
        Map<String, String> conditions = parseFilter(filter);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entity : entities(set)) {
            if (matches(entity, conditions)) {
                result.add(copy(entity));
            }
        }
        return result;
    }

    public synchronized Map<String, Object> get(String set, long id) throws SldException {
        return copy(find(set, id));
    }

    /** Gives the entity the next free ID when it has none (or 0). */
    public synchronized Map<String, Object> add(String set, Map<String, Object> entity) throws SldException {
        List<Map<String, Object>> entities = entities(set);
        Map<String, Object> added = copy(entity);
        Long id = toLong(added.get(KEY));
        if (id == null || id == 0) {
            long max = 0;
            for (Map<String, Object> e : entities) {
                max = Math.max(max, toLong(e.get(KEY)));
            }
            id = max + 1;
        } else if (indexOf(entities, id) >= 0) {
            throw new SldException(409, "Conflict", set + "(" + id + ") already exists");
        }
        added.put(KEY, id);
        entities.add(added);
        return copy(added);
    }

    /** @param merge true to change only the given fields (MERGE, PATCH), false to replace the entity (PUT) */
    public synchronized void update(String set, long id, Map<String, Object> changes, boolean merge) throws SldException {
        Map<String, Object> entity = find(set, id);
        if (!merge) {
            entity.clear();
        }
        entity.putAll(changes);
        entity.put(KEY, id);
    }

    public synchronized void delete(String set, long id) throws SldException {
        entities(set).remove(find(set, id));
    }

    /**
     * Follows a navigation property of an entity.
     *
     * @return a List for a to-many property, else the entity or null
     */
    public synchronized Object navigate(String set, Map<String, Object> entity, String name) throws SldException {
        Link link = link(set, name);
        if (link.many) {
            return query(link.to, link.key + " eq " + entity.get(KEY));
        }
        Long id = toLong(entity.get(link.key));
        int index = id == null ? -1 : indexOf(entities(link.to), id);
        return index < 0 ? null : copy(entities(link.to).get(index));
    }

    /** The set a navigation property leads to. */
    public synchronized String target(String set, String name) throws SldException {
        return link(set, name).to;
    }

    private Link link(String set, String name) throws SldException {
        Link link = links.get(set + "/" + name);
        if (link == null) {
            throw new SldException(400, "BadRequest", set + " has no navigation property " + name);
        }
        return link;
    }

    private List<Map<String, Object>> entities(String set) throws SldException {
        List<Map<String, Object>> entities = sets.get(set);
        if (entities == null) {
            throw new SldException(404, "NotFound", "Resource not found for the segment '" + set + "'");
        }
        return entities;
    }

    private Map<String, Object> find(String set, long id) throws SldException {
        List<Map<String, Object>> entities = entities(set);
        int index = indexOf(entities, id);
        if (index < 0) {
            throw new SldException(404, "NotFound", "Resource not found for the segment '" + set + "(" + id + ")'");
        }
        return entities.get(index);
    }

    private static int indexOf(List<Map<String, Object>> entities, long id) {
        for (int i = 0; i < entities.size(); i++) {
            Long key = toLong(entities.get(i).get(KEY));
            if (key != null && key == id) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> parseFilter(String filter) throws SldException {
        Map<String, String> conditions = new LinkedHashMap<String, String>();
        if (filter == null || filter.trim().isEmpty()) {
            return conditions;
        }
        Matcher m = CONDITION.matcher(filter);
        int end = 0;
        while (m.find() && m.start() == end) {
            conditions.put(m.group(1), m.group(2));
            end = m.end();
        }
        if (end != filter.length()) {
            throw new SldException(400, "BadRequest", "Unsupported $filter: " + filter);
        }
        return conditions;
    }

    private static boolean matches(Map<String, Object> entity, Map<String, String> conditions) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            Object value = entity;
            for (String part : condition.getKey().split("/")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
            String literal = condition.getValue();
            if (literal.startsWith("'")) {
                if (value == null || !literal.substring(1, literal.length() - 1).replace("''", "'").equals(value.toString())) {
                    return false;
                }
            } else if (value instanceof Number) {
                try {
                    if (new BigDecimal(value.toString()).compareTo(new BigDecimal(literal)) != 0) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            } else if (value == null || !literal.equalsIgnoreCase(value.toString())) {
                return false;
            }
        }
        return true;
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /** A deep copy, so callers can change what they get without changing the store. */
    private static Map<String, Object> copy(Map<String, Object> entity) {
        return GSON.fromJson(GSON.toJson(entity), new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
    }
}
