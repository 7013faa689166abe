/*
 * Builds a configuration request as a chain of named parameters and runs it as one of four
 * actions. Each builder method calls the inherited addParameter and returns this, so calls chain,
 * and the overloads build on each other: bool("x", true) adds type=boolean, then name=x, then
 * value=true. The terminal methods get, job, log and set add an action parameter and call manage.
 * Get returns that result as is, while the other three also require the response text to equal
 * ConfigurationSetResult.SUCCEEDED. The top-level setting uses type and name, and a sub-entry uses
 * subtype and id.
 */
package com.dalrevel.pinsafe.client.config;

import com.dalrevel.pinsafe.client.PINsafeRequest;
import com.dalrevel.pinsafe.server.config.ConfigurationSetResult;

public class ConfigurationRequest extends PINsafeRequest
{
   public ConfigurationRequest(String server)
   {
      super(server);
   }

   /**
    * Private so that an action is added only by the terminal methods, each of which then calls
    * manage at once.
    */
   private ConfigurationRequest action(String action)
   {
      addParameter("action", action);
      return this;
   }

   /**
    * Passes the literal all in the index parameter in place of a number.
    */
   public ConfigurationRequest all()
   {
      return index("all");
   }

   public ConfigurationRequest bool()
   {
      return type("boolean");
   }

   public ConfigurationRequest bool(String name)
   {
      return bool().name(name);
   }

   public ConfigurationRequest bool(String name, boolean value)
   {
      return bool(name).value(value);
   }

   public ConfigurationRequest checkpoint(String message)
   {
      addParameter("checkpoint", message);
      return this;
   }

   public ConfigurationRequest choice()
   {
      return type("choice");
   }

   public ConfigurationRequest choice(String name)
   {
      return choice().name(name);
   }

   /**
    * Returns manage directly without checking the response text, unlike job, log and set.
    */
   public boolean get()
   {
      return action("get").manage();
   }

   /**
    * Sets only type and name, so unlike setLong it adds no value.
    */
   public ConfigurationRequest getLong(String name)
   {
      return type("long").name(name);
   }

   public ConfigurationRequest group(String group)
   {
      addParameter("group", group);
      return this;
   }

   public ConfigurationRequest id(String id)
   {
      addParameter("id", id);
      return this;
   }

   /**
    * String concatenation gives the decimal form, e.g. 3 becomes index=3 and -1 becomes index=-1.
    */
   public ConfigurationRequest index(int index)
   {
      return index("" + index);
   }

   public ConfigurationRequest index(String index)
   {
      addParameter("index", index);
      return this;
   }

   public boolean job()
   {
      // Short-circuits to false when manage fails, so succeeded only reads the response of an
      // exchange that manage reported as successful.
      return action("job").manage() ? succeeded() : false;
   }

   public ConfigurationRequest job(String job)
   {
      addParameter("job", job);
      return this;
   }

   public ConfigurationRequest list()
   {
      return type("list");
   }

   public ConfigurationRequest list(String name)
   {
      return list().name(name);
   }

   public boolean log()
   {
      return action("log").manage() ? succeeded() : false;
   }

   public ConfigurationRequest name(String name)
   {
      addParameter("name", name);
      return this;
   }

   public ConfigurationRequest section(String section)
   {
      addParameter("section", section);
      return this;
   }

   public ConfigurationRequest server(String server)
   {
      addParameter("server", server);
      return this;
   }

   public boolean set()
   {
      return action("set").manage() ? succeeded() : false;
   }

   /**
    * setLong("timeout", 30) adds type=long, name=timeout and value=30 in that order.
    */
   public ConfigurationRequest setLong(String name, long value)
   {
      return type("long").name(name).value("" + value);
   }

   public ConfigurationRequest setString(String name, String value)
   {
      return type("string").name(name).value(value);
   }

   public ConfigurationRequest subBoolean()
   {
      return subtype("boolean");
   }

   public ConfigurationRequest subBoolean(String id)
   {
      return subBoolean().id(id);
   }

   public ConfigurationRequest subBoolean(String id, boolean value)
   {
      return subBoolean(id).value(value);
   }

   public ConfigurationRequest subBoolean(String id, boolean value, int index)
   {
      return subBoolean(id, value).index(index);
   }

   public ConfigurationRequest subChoice()
   {
      return subtype("choice");
   }

   public ConfigurationRequest subChoice(String id)
   {
      return subChoice().id(id);
   }

   public ConfigurationRequest subChoice(String id, String value)
   {
      return subChoice(id).value(value);
   }

   public ConfigurationRequest subChoice(String id, String value, int index)
   {
      return subChoice(id, value).index(index);
   }

   public ConfigurationRequest subLong()
   {
      return subtype("long");
   }

   public ConfigurationRequest subLong(String id)
   {
      return subLong().id(id);
   }

   public ConfigurationRequest subLong(String id, long value)
   {
      return subLong(id).value(value);
   }

   public ConfigurationRequest subLong(String id, long value, int index)
   {
      return subLong(id, value).index(index);
   }

   public ConfigurationRequest subMap()
   {
      return subtype("map");
   }

   /**
    * Map sub-entries also carry a server parameter after the id, e.g. subMap("k", "s1", "v", 0)
    * adds subtype=map, id=k, server=s1, value=v, index=0.
    */
   public ConfigurationRequest subMap(String id, String server)
   {
      return subMap().id(id).server(server);
   }

   public ConfigurationRequest subMap(String id, String server, String value)
   {
      return subMap(id, server).value(value);
   }

   public ConfigurationRequest subMap(String id, String server, String value, int index)
   {
      return subMap(id, server, value).index(index);
   }

   public ConfigurationRequest subSecret()
   {
      // Sub-entries built by subSecret use the subtype value encrypted.
      return subtype("encrypted");
   }

   public ConfigurationRequest subSecret(String id)
   {
      return subSecret().id(id);
   }

   public ConfigurationRequest subSecret(String id, String value)
   {
      return subSecret(id).value(value);
   }

   public ConfigurationRequest subSecret(String id, String value, int index)
   {
      return subSecret(id, value).index(index);
   }

   public ConfigurationRequest subString()
   {
      return subtype("string");
   }

   public ConfigurationRequest subString(String id)
   {
      return subString().id(id);
   }

   public ConfigurationRequest subString(String id, String value)
   {
      return subString(id).value(value);
   }

   /**
    * The four-argument form adds its index last, after subtype, id and value.
    */
   public ConfigurationRequest subString(String id, String value, int index)
   {
      return subString(id, value).index(index);
   }

   public ConfigurationRequest subtype(String subtype)
   {
      addParameter("subtype", subtype);
      return this;
   }

   public boolean succeeded()
   {
      // Compares the whole response text with the enum constant's toString, so any extra text in
      // the response makes this false.
      return getResponse().equals(ConfigurationSetResult.SUCCEEDED.toString());
   }

   public ConfigurationRequest type(String type)
   {
      addParameter("type", type);
      return this;
   }

   public ConfigurationRequest value(boolean value)
   {
      // Booleans become the text true or false.
      return value("" + value);
   }

   public ConfigurationRequest value(long value)
   {
      return value("" + value);
   }

   public ConfigurationRequest value(String value)
   {
      addParameter("value", value);
      return this;
   }

}
