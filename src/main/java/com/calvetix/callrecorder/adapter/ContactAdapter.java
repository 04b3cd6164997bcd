/*
 * Shows contacts in a RecyclerView that the user can filter and select several at a time. Two
 * lists are kept: filter rebuilds the displayed contacts list from the full allContacts copy,
 * while addContact and removeContact change both lists. Selection is stored twice, as the
 * isSelected flag on each Contact and as positions in selectedPositions; toggleSelection,
 * selectAll and clearSelection update both. A tap on a row toggles its selection with a flip
 * animation and then reports the position to the ContactListener, if one is set.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.FlipAnimator;
import com.calvetix.callrecorder.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private Context context;
    private List<Contact> contacts;
    /**
     * Keys are row positions in the displayed list. Only true values are ever stored, so size
     * equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * Copy taken at construction that filter reads from and never changes.
     */
    private List<Contact> allContacts;
    private ContactListener contactListener;

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        selectedPositions = new SparseBooleanArray();
        allContacts = new ArrayList<>();
        allContacts.addAll(contacts);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    /**
     * Animated form of the selection block in onBindViewHolder. The face to reveal is set upright,
     * visible and opaque, and FlipAnimator.flip gets both faces and the direction. The row
     * background switches between the highlight color and transparent.
     */
    private void updateSelectionView(ContactViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        if (contact.isSelected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, true);

            holder.background.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, false);

            holder.background.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Deselected positions are removed with delete rather than stored as false, which keeps
     * getSelectedCount a plain size.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        if (contact.isSelected) {
            contact.isSelected = false;
            selectedPositions.delete(position);
        } else {
            contact.isSelected = true;
            selectedPositions.put(position, true);
        }
        updateSelectionView(holder, position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        for (int i = 0; i < contacts.size(); ++i) {
            contacts.get(i).isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the result follows row order. Each
     * key is read back from contacts, so the result holds whatever now sits at that position.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> contactList = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); ++i) {
            contactList.add(contacts.get(selectedPositions.keyAt(i)));
        }
        return contactList;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> list = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); ++i) {
            list.add(selectedPositions.keyAt(i));
        }
        return list;
    }

    /**
     * Works as a toggle: if not every row is selected, all become selected; otherwise all are
     * cleared. With 5 rows and 2 selected it selects all 5, and with 5 of 5 it clears them. With
     * no rows, 0 equals 0 and nothing is selected.
     */
    public void selectAll() {
        int itemCount = getItemCount();
        boolean selected = itemCount != getSelectedCount();
        if (selected) {
            for (int i = 0; i < itemCount; ++i)
                selectedPositions.put(i, true);
        } else {
            for (int i = 0; i < itemCount; ++i)
                selectedPositions.delete(i);
        }

        // Every displayed contact gets the same flag, so the rows and selectedPositions agree
        // after the rebind.
        for (Contact contact : contacts) contact.isSelected = selected;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        Contact contact = contacts.get(position);

        // Only a contact without a photoUri is looked up. The stored value
        // overwrites the field on the Contact itself and can be null, which then shows the
        // placeholder.
        if(TextUtils.isEmpty(contact.photoUri))
            contact.photoUri = AppUtils.getContactPhotoPrefs(context).getString(contact.phoneNumber, null);

        if(contact.photoUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(contact.photoUri));
                // The loaded photo goes through AppUtils.prepareAvatar before it is shown. Only an
                // IOException falls back to the tinted placeholder.
                holder.avatar.setImageBitmap(AppUtils.prepareAvatar(bitmap));
                holder.avatar.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                holder.avatar.setColorFilter(AppUtils.getColorForCode(context, contact.colorCode));
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.avatar.setColorFilter(AppUtils.getColorForCode(context, contact.colorCode));
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // When the name is just the number, the number is shown once and the second line is
        // hidden.
        if(contact.peopleName.equals(contact.phoneNumber)) {
            holder.peopleName.setText(contact.phoneNumber);
            holder.phoneNumber.setVisibility(View.GONE);
        } else {
            holder.peopleName.setText(contact.peopleName);
            holder.phoneNumber.setText(contact.phoneNumber);
            holder.phoneNumber.setVisibility(View.VISIBLE);
        }

        // Sets the final selection state without animation, because holders are reused. Rotation
        // is cleared so the face is not left turned.
        if (contact.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.background.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection toggles even when no listener is set; the listener only hears about it
                // afterwards.
                toggleSelection(holder, position);
                if(contactListener != null)
                    contactListener.onContactClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Removes from both lists. selectedPositions is not adjusted and nothing is notified here.
     */
    public void removeContact(Contact contact) {
        contacts.remove(contact);
        allContacts.remove(contact);
    }

    private void resetRotation(View view) {
        if(view.getRotationY() != 0) view.setRotationY(0);
    }

    /**
     * A single space returns at once and leaves the rows as they are. An empty string matches
     * every contact, because contains("") is true.
     */
    public void filter(String text) {
        if(text.equals(" ")) return;

        contacts.clear();
        // Names are compared lower-cased, while the number is matched as stored against the
        // lower-cased query. For example, 'an' finds 'Anna' and '555' finds any number containing
        // 555. selectedPositions is not touched here.
        String query = text.toLowerCase();
        for (Contact contact : allContacts) {
            if (contact.peopleName.toLowerCase().contains(query) ||
                    contact.phoneNumber.contains(query)) {
                contacts.add(contact);
            }
        }

        notifyDataSetChanged();
    }

    public void setContactListener(ContactListener listener) {
        this.contactListener = listener;
    }

    /**
     * Replaces only the full list; the rows keep showing the old contacts until the next filter
     * call.
     */
    public void setAllContacts(List<Contact> contacts) {
        this.allContacts.clear();
        this.allContacts.addAll(contacts);
    }

    public void addContact(Contact contact) {
        contacts.add(contact);
        allContacts.add(contact);

        // Both lists are re-sorted by Contact's natural ordering, so the new contact lands in
        // place, and then all rows are rebound.
        Collections.sort(this.contacts);
        Collections.sort(this.allContacts);
        notifyDataSetChanged();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView peopleName;
        TextView phoneNumber;
        ImageView avatar;
        ImageView peopleIcon;
        View itemLayout;
        RelativeLayout iconContainer;
        RelativeLayout iconFront;
        RelativeLayout iconBack;
        View background;

        public ContactViewHolder(View itemView) {
            super(itemView);
            // The whole item view carries the selection highlight
            background = itemView;
            peopleName = itemView.findViewById(R.id.text_people_name);
            phoneNumber = itemView.findViewById(R.id.text_phone_number);
            itemLayout = itemView.findViewById(R.id.item_contact);
            avatar = itemView.findViewById(R.id.ic_profile);
            peopleIcon = itemView.findViewById(R.id.ic_people);
            iconFront = itemView.findViewById(R.id.icon_front);
            iconBack = itemView.findViewById(R.id.icon_back);
            iconContainer = itemView.findViewById(R.id.icon_container);
        }
    }

    public interface ContactListener {
        void onContactClick(int position);
    }
}
