package com.seltezo.util.closedhash;

/**
 * Hashed set of objects.
 */
public class ObjectSet<K> extends ObjectHash<K> 
{
   /**
    * Create a new object set. 
    */
   public ObjectSet() 
   {
      super();
   }
   
   /**
    * Sets the initial size of the hash.
    * 
    * @param size The size of the internal hash array.
    * @param fillFraction The fraction of the hash that can be filled before the 
    * table resizes to a larger size
    */
   
   public ObjectSet( int size, double fillFraction )    
   {
      super(size, fillFraction);
   }

   /**
    * Add a key to the hash.
    */
   public void add( K key )
   {
      // findCell is given only the hash code, so the key is stored in currentKey before the
      // lookup.
      currentKey = key;
      // A key that is already present leaves the set unchanged, so a duplicate add stores nothing.
      if( findCell( currentKey.hashCode() ) != null )  return;

      auxPut( new ObjectHashCell(key ) );
   }
   
   public boolean contains( K key )
   {
      return hasKey( key );
   }

   @Override
   public ObjectSet<K>.Iter getIterator() { return new Iter(); }
   
   public class Iter extends GenericHash.Iter 
   {
      public Iter() { super(); }
      
      /**
       * add only ever stores ObjectHashCell instances, which makes this cast hold for cells it
       * created.
       */
      @SuppressWarnings("unchecked")
      public K getKey() { return (K) ((ObjectHashCell)getCell()).key; }

      @Override
      protected void appendString( StringBuilder builder )
      {
         builder.append( getKey() );  
      }
      
   }


} // ObjectSet
