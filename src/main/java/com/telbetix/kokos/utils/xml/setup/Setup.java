package com.telbetix.kokos.utils.xml.setup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * rappresenta un generico setup
 */
public class Setup implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/* nomi predefiniti/riservati */
	public static final String DEFAULT_NAME = null;
	public static final String DEFAULT_USER_SETUP_NAME = "**";
	public static final String DEFAULT_TEMP_SETUP_NAME = "§__TMP_SETUP__§";
	public static final String LAYSETUP_SETUP_NAME = "*__LAYSETUP__*";  // Setup utilizzato per memorizzare le impostazioni del layout
	public static final String EDIT_SETUP_NAME = "*__EDITMATRIX__*";
	
	public static final String PARENT = "Parent";
	
	private String context;

	private Boolean isUsersSetupDisabled;

	/**
	 * titolo del setup
	 */
	private String title;

	/**
	 * un Setup può essere suddiviso in N 'SetupEntry' per lo stesso SetupKey
	 */
	private Map<SetupKey, List<SetupEntry>> setupEntriesByComponent;
	
	private Map<SetupKey, String> setupAsXML;
	
	private String type;

	private String control;

	/* --- METODI STATICI --- */
	
	/**
	 * se tutti i setupEntries sono vuoti lo considera vuoto
	 */
	private static boolean isEmpty(Map<SetupKey, List<SetupEntry>> attrs) {
		// Null entries and keys with empty lists count as empty. The scan stops at the first entry
		// holding a non-blank value.
		boolean empty = true;
		for (List<SetupEntry> list : attrs.values())
			for (SetupEntry s : list) {
				empty = null == s || s.isEmpty();
				if (!empty)
					return false;
			}
		return empty;
	}

	/**
	 * ritorna il primo setupEntry che ha il nome indicato<br>
	 * se sono nulli li considera uguali
	 */
	public final SetupEntry getSetupEntryByName(SetupKey setupKey, String name) {
		return getSetupEntryByName(getAllSetupEntries(setupKey), name);
	}
	
	/**
	 * With DEFAULT_NAME null, the filter reduces to this: a null name matches only entries named
	 * null, and any other name matches by equals. Returns null when nothing matches and never adds
	 * an entry.
	 */
	public static final SetupEntry getSetupEntryByName(List<SetupEntry> list, String name) {
		return list.stream().filter( e ->
							(e.getName() == null ? DEFAULT_NAME == null : e.getName().equals(DEFAULT_NAME))
							&&
							(name == null ? DEFAULT_NAME == null : name.equals(DEFAULT_NAME))
						||
							(e.getName() == null ? DEFAULT_NAME != null : !e.getName().equals(DEFAULT_NAME))
							&&
							e.getName().equals(name)
					).findAny().orElse(null);
	}

	private static String getFirstNotDefaultName(List<SetupEntry> list) {
		SetupEntry firstNotDefault = getFirstNotDefault(list);
		return firstNotDefault != null ? firstNotDefault.getName() : null;
	}
	
	/**
	 *	ritorna il primo SetupEntry con nome diverso da quello di default (null),
	 *	null se non ce ne sono
	 */
	public static final SetupEntry getFirstNotDefault(List<SetupEntry> list) {
		return list.stream().filter(s -> DEFAULT_NAME == null ? s.getName() != null : !DEFAULT_NAME.equals(s.getName())).findFirst().orElse(null);
	}

	/* --- METODI --- */
	
	public Boolean getIsUsersSetupDisabled() {
		return isUsersSetupDisabled;
	}

	/**
	 * ritorna 'true' se esiste l'attributo indicato
	 * <p>
	 * se il SetupEntry di default non è vuoto, o non ci sono SetupEntry, cerca in quello di default,
	 * altrimenti solo nel primo non di default; in caso di parent va a cercare anche su quel setup.
	 */
	public boolean existsAttribute(SetupKey setupKey, String attribute) {
		List<SetupEntry> list = getAllSetupEntries(setupKey);
		// This lookup adds nothing, but the existsAttribute call below goes through
		// getAttributes(setupKey, setupName), which adds an empty entry for a missing name. When
		// only the default exists, getFirstNotDefaultName returns null and the default is
		// searched.
		SetupEntry e = getSetupEntryByName(list, Setup.DEFAULT_NAME);
		if ((e == null || e.isEmpty()) && !list.isEmpty())
			return existsAttribute(setupKey, getFirstNotDefaultName(list), attribute);
		else			
			return existsAttribute(setupKey, Setup.DEFAULT_NAME, attribute);
	}

	/**
	 * ritorna 'true' se esiste l'attributo cercato come parametro<br>
	 * se 'setupName' è null allora controlla solo nell'attributo di default<br>
	 * se l'attributo non è trovato risale a quello parent, se esistente
	 */
	public boolean existsAttribute(SetupKey setupKey, String setupName, String attribute) {
		// Never null, because the entry is created when missing. A lookup for an unknown setup or
		// parent therefore leaves an empty entry behind.
		Map<String, String> attributes = getAttributes(setupKey, setupName);

		if (attributes != null) {
			if (attributes.containsKey(attribute))
				return true;
			else if (attributes.containsKey(PARENT)) {
				// A blank Parent ends the chain. Each non-blank Parent recurses into that setup,
				// so the chain stops only at an entry lacking both the attribute and a usable
				// Parent.
				String parent = attributes.get(PARENT);
				if (parent != null && !parent.trim().isEmpty())
					return existsAttribute(setupKey, parent, attribute);
			}
		}
		
		return false;
	}

	/**
	 * risale la catena dei parent finché trova l'attributo<br>
	 * se 'setupName' è null parte dai dati ritornati da getAttributes(setupKey)
	 * @return la mappa richiesta, se trovata, altrimenti null
	 */
	public Map<String, String> getAttributes(final SetupKey setupKey, String setupName, String attribute) {
		// Only the first step uses the default-or-first-named fallback. Parents are looked up by
		// name.
		Map<String, String> attributes = setupName != null ? getAttributes(setupKey, setupName) : getAttributes(setupKey);
		
		if (attributes.containsKey(attribute))
			return attributes;
		else if (attributes.containsKey(PARENT)) {
			String parent = attributes.get(PARENT);
			if (parent != null && !parent.trim().isEmpty())
				return getAttributes(setupKey, parent, attribute);
		}
		
		return null;
	}

	/**
	 * ritorna il valore dell'attributo cercato come parametro<br>
	 * se 'setupName' è null allora cerca nell'attributo di default<br>
	 * se non trova nel setup richiesto risale a quello parent, se esistente
	 */
	public String getAttributeValue(final SetupKey setupKey, String setupName, String attribute) {
		Map<String, String> attributes = getAttributes(setupKey, setupName, attribute);
		// Returns null both when the attribute is missing along the chain and when it is stored
		// with a null value.
		if (attributes != null && attributes.containsKey(attribute))
			return attributes.get(attribute);
		else
			return null;
	}

	/**
	 * ritorna i dati del Setup di default<br>
	 * se questo è vuoto ritorna quelli del primo Setup con nome valorizzato
	 */
	public Map<String, String> getAttributes(SetupKey setupKey) {
		// This tests map size, not SetupEntry.isEmpty, so a default holding only blank values
		// counts as non-empty here. The call also creates the default entry, so the list below is
		// never empty. When no named entry exists, the default is returned again.
		if (getAttributes(setupKey, Setup.DEFAULT_NAME).isEmpty()) {
			List<SetupEntry> allEntries = getAllSetupEntries(setupKey);
			
			if (!allEntries.isEmpty())
				return getAttributes(setupKey, getFirstNotDefaultName(allEntries));
		}
		return getAttributes(setupKey, Setup.DEFAULT_NAME);
	}

	/**
	 * se il Setup non è stato impostato ne crea una nuova istanza
	 */
	public Map<SetupKey, List<SetupEntry>> getAllSetupEntries() {
		if (null == setupEntriesByComponent)
			setupEntriesByComponent = new HashMap<>();
		
		return setupEntriesByComponent;
	}

	/**
	 * ritorna la lista dei SetupEntry per la chiave richiesta<br>
	 * da non usare direttamente se non si sa come avvalorare lo stesso
	 */
	public List<SetupEntry> getAllSetupEntries(SetupKey setupKey) {
		if (null == setupEntriesByComponent)
			setupEntriesByComponent = new HashMap<>();

		// The empty list is stored, so reading an unknown key adds that key to getSetupKeys.
		if (null == setupEntriesByComponent.get(setupKey))
			setupEntriesByComponent.put(setupKey, new ArrayList<SetupEntry>() );
		
		return setupEntriesByComponent.get(setupKey);
	}

	/**
	 * se il SetupEntry richiesto non esiste lo crea e ne torna la mappa vuota
	 */
	public Map<String, String> getAttributes(SetupKey setupKey, String setupName) {
		if (setupEntriesByComponent == null) {
			setupEntriesByComponent = new HashMap<>();
		}
		
		if(null == setupEntriesByComponent.get(setupKey)) {
			setupEntriesByComponent.put(setupKey, new ArrayList<>() );
		}

		if (null == getSetupEntryByName(setupEntriesByComponent.get(setupKey), setupName)) {
			setupEntriesByComponent.get(setupKey).add(new SetupEntry(setupName));
		}
		// The returned map is the live one inside the entry: changes to it change this Setup.
		return getSetupEntryByName(setupEntriesByComponent.get(setupKey), setupName).getAttributes();
	}

	public String getContext() {
		return context;
	}

	public String getTitle() {
		return title;
	}

	public Map<SetupKey, String> getSetupAsXML() {
		if (null == setupAsXML)
			setupAsXML = new HashMap<>();

		return setupAsXML;
	}

	/**
	 * ritorna il Setup come stringa XML per la chiave indicata
	 */
	public String getSetupAsXML(SetupKey setupKey) {
		return getSetupAsXML().get(setupKey);
	}

	/**
	 * ritorna tutte le chiavi presenti, null se il Setup non è stato impostato
	 */
	public List<SetupKey> getSetupKeys() {
		if (setupEntriesByComponent != null) {
			// Order follows the HashMap and is not defined.
			List<SetupKey> list = new LinkedList<>();
			setupEntriesByComponent.forEach((k,v)-> list.add(k));
			return list;
		}
		
		return null;
	}
	
	/**
	 * ritorna 'true' se contiene setup la chiave richiesta
	 */
	public boolean hasComponent(SetupKey setupKey) {
		// Side effect: registers an empty list for the key.
		return !getAllSetupEntries(setupKey).isEmpty();
	}

	/**
	 * ritorna 'true' se contiene attributi la chiave e Name richiesti
	 */
	public boolean hasComponent(SetupKey setupKey, String setupName) {
		// Counts keys, not values, so an attribute with a blank value makes this true. Creates the
		// entry when missing.
		return !getAttributes(setupKey, setupName).isEmpty();
	}

	/**
	 * ritorna 'true' se non ci sono Setup o se sono tutti vuoti
	 */
	public boolean isEmpty() {
		return null == setupEntriesByComponent || setupEntriesByComponent.isEmpty() || isEmpty(setupEntriesByComponent);
	}

	/**
	 * ritorna 'true' se ci sono più Setup per la chiave indicata<br>
	 * con due SetupEntry lo considera tale solo se quello di default, se presente, ha attributi
	 */
	public boolean isMultiSetup(SetupKey key) {
		List<SetupEntry> list = getAllSetupEntries(key);
		
		if (list != null) {
			// The list is never null here. Example: [default {}, A] gives false, and [default
			// {X=1}, A] gives true. Without a default entry, [A, B] gives true.
			if (list.size() == 2) {
				SetupEntry defaultEntry = getSetupEntryByName(list, Setup.DEFAULT_NAME);
				return defaultEntry == null || !defaultEntry.getAttributes().isEmpty();
			} else
				return list.size() > 1;
		}

		return false;
	}

	/**
	 * per la chiave indicata rimuove  il SetupEntry passato per parametro
	 */
	public void removeSetupEntry(SetupKey setupKey, SetupEntry se) {
		// SetupEntry does not override equals, so removal matches by identity.
		if(null != setupEntriesByComponent.get(setupKey))
			setupEntriesByComponent.get(setupKey).remove(se);
	}

	/**
	 * imposta la Mappa senza copiarla: NON passare come parametro la Mappa
	 * dell'altro oggetto altrimenti tutte le istanze di Setup avranno la stessa
	 */
	public void setAllSetupEntries(Map<SetupKey, List<SetupEntry>> setupEntriesByComponent) {
		this.setupEntriesByComponent = setupEntriesByComponent;
	}

	/**
	 * aggiunge, o modifica i parametri per la chiave indicata alla mappa dei setup<br>
	 * se esiste già un SetupEntry con lo stesso Name ne aggiunge gli attributi, altrimenti aggiunge il SetupEntry
	 */
	public void setAllSetupEntries(SetupKey setupKey, List<SetupEntry> entryList) {
		// Entries are added by reference, not copied. On a name clash, putAll overwrites existing
		// values, and later duplicates within entryList merge into the first.
		for (SetupEntry s : entryList) {
			SetupEntry existing = getSetupEntryByName(getAllSetupEntries(setupKey), s.getName());
			if (null != existing)
				// modifica
				existing.getAttributes().putAll(s.getAttributes());
			else
				// aggiunge
				getAllSetupEntries(setupKey).add(s);
		}
	}

	/**
	 * usa il valore della chiave Name come nome del SetupEntry; se è nullo lo considera come il SetupEntry di default.<br>
	 * Se il nome indicato non esiste nell'elenco, viene aggiunta una nuova entry alla lista.<br>
	 * La chiave Setup Key usata è null
	 */
	public void setAttributes(final Map<String, String> attributes) {
		// The null SetupKey is stored as an ordinary map key.
		setAttributes(null, attributes);
	}
	
	/**
	 * usa il valore della chiave Name come nome del SetupEntry, se nullo quello di default.<br>
	 * in questa versione per definire il Setup deve fornire la chiave Setup Key corrispondente
	 */
	public void setAttributes(SetupKey setupKey, Map<String, String> attributes) {
		// The Name key itself is also stored among the attributes. Values are merged into any
		// existing entry, which is never cleared.
		String name = attributes.get("Name");
		getAttributes(setupKey, name == null ? DEFAULT_NAME : name).putAll(attributes);
	}
	
	public void setAttributes(SetupKey setupKey, String setupName, Map<String, String> attributes) {
		getAttributes(setupKey, setupName).putAll(attributes);
	}

	/**
	 * setter per il context
	 */
	public void setContext(String context) {
		this.context = context;
	}

	public void setIsUsersSetupDisabled(Boolean isUsersSetupDisabled) {
		this.isUsersSetupDisabled = isUsersSetupDisabled;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * imposta la mappa senza copiarne i dati
	 */
	void setSetupAsXML(Map<SetupKey, String> setupAsXML) {
		this.setupAsXML = setupAsXML;
	}

	/**
	 * imposta l'XML del Setup per la chiave indicata
	 */
	public void setSetupAsXML(SetupKey setupKey, String xml) {
		getSetupAsXML().put(setupKey, xml);
	}

	/**
	 * parte base del JSON
	 */
	@Override
	public String toString() {
		return "{\"context\":\"" + context + "\",\"setupEntriesByComponent\":" + "\"" + setupEntriesByComponent + "\"" + "}";
	}
	
	/**
	 * se ci sono Setup completi, con quello di default vuoto, ritorna il primo completo<br><br>
	 * il SetupEntry di default vuoto non è considerato un Setup completo
	 */
	public SetupEntry getUsedSetupEntry(SetupKey setupKey) {
		List<SetupEntry> list = getAllSetupEntries(setupKey);

		SetupEntry defaultNameEntry = getSetupEntryByName(list, DEFAULT_NAME);
		// Uses SetupEntry.isEmpty, so a default holding only blank values is skipped. Returns null
		// when there is no named entry either.
		if (defaultNameEntry != null && !defaultNameEntry.isEmpty())
			return defaultNameEntry;
		else
			return getFirstNotDefault(list);
	}
	
	/**
	 * ritorna l'elenco dei Setup
	 * <ul>
	 * <li>il Setup dell'utente
	 * <li>il Setup di default, se non vuoto
	 * <li>gli altri Setup
	 * </ul>
	 * 
	 * @return la stessa lista di Setup ma ordinata
	 */
	public List<SetupEntry> getAllSetupEntriesNicelyOrdered(SetupKey setupKey) {
		List<SetupEntry> entries = new ArrayList<>();
		SetupEntry entryDefault = null;
		SetupEntry entryUserDefault = null;
		
		// Builds a new list holding the same entry objects. Example: [A, default {x=1}, "**"]
		// becomes ["**", default, A]. An empty default is left out.
		for (SetupEntry entry : getAllSetupEntries(setupKey)) {
			// toglie dalla lista base per l'aggiunta dopo
			// popola le entry speciali
			if (entry.getName() == null ? DEFAULT_NAME == null : entry.getName().equals(DEFAULT_NAME))
				entryDefault = entry;
			else if (DEFAULT_USER_SETUP_NAME.equals(entry.getName()))
				entryUserDefault = entry;
			else // aggiunge gli altri SetupEntry
				entries.add(entry);
		}
		
		// ricostruisce impostando in testa i Setup speciali
		if (entryDefault != null && !entryDefault.isEmpty()) 
			entries.add(0, entryDefault);
		
		// Inserted after the default so that it ends up first.
		if(entryUserDefault != null)
			entries.add(0, entryUserDefault);
		
		return entries;
	}

	public String getType() {
    	return type;
	}

    public void setType(String type) {
    	this.type = type;
    }

	public String getControl() {
		return control;
	}

	public void setControl(String control) {
		this.control = control;
	}
}
