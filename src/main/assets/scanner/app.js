"use strict";
// The scanner page: sends photos and contacts to the app's bridge, AmazingNative, and shows the
// answers it hands to window.onNativeResult.
const fields = ["name", "phone", "email", "company", "title", "website", "address", "notes"];
const $ = (id) => document.getElementById(id);
let lastRequest = 0;
const requestId = () => String(++lastRequest);
const status = (text) => { $("status").textContent = text; };
const contact = () => Object.fromEntries(fields.map((field) => [field, $(field).value.trim()]));

function readPhoto(event) {
  const file = event.target.files[0];
  event.target.value = "";
  if (!file) return;
  const reader = new FileReader();
  reader.onload = () => {
    status("Reading the card…");
    AmazingNative.ocr(reader.result, requestId(), $("script").value);
  };
  reader.onerror = () => status("This photo could not be opened.");
  reader.readAsDataURL(file);
}

// Fills each empty field that a recognized line plainly matches; the name is the first other line.
function fill(text) {
  $("text").value = text;
  const set = (field, value) => { if (value && !$(field).value) $(field).value = value; };
  const others = [];
  for (const line of text.split("\n").map((each) => each.trim()).filter(Boolean)) {
    const email = line.match(/[^\s@]+@[^\s@]+\.[^\s@]+/);
    const website = line.match(/^(https?:\/\/|www\.)\S+$|^[a-z0-9-]+(\.[a-z0-9-]+)*\.[a-z]{2,}(\/\S*)?$/i);
    const phone = line.match(/\+?\d[\d\s().\/-]*\d/);
    if (email) set("email", email[0]);
    else if (website) set("website", website[0]);
    else if (phone && phone[0].replace(/\D/g, "").length >= 7) set("phone", phone[0]);
    else others.push(line);
  }
  set("name", others[0]);
}

const escape = (value) => value.replace(/\\/g, "\\\\").replace(/\r?\n/g, "\\n").replace(/[,;]/g, "\\$&");

function vcard(card) {
  const lines = ["BEGIN:VCARD", "VERSION:3.0"];
  const add = (value, line) => { if (value) lines.push(line); };
  const names = card.name.split(/\s+/);
  const family = names.length > 1 ? names.pop() : "";
  add(card.name, "N:" + escape(family) + ";" + escape(names.join(" ")) + ";;;");
  add(card.name, "FN:" + escape(card.name));
  add(card.phone, "TEL;TYPE=CELL:" + escape(card.phone));
  add(card.email, "EMAIL;TYPE=INTERNET:" + escape(card.email));
  add(card.company, "ORG:" + escape(card.company));
  add(card.title, "TITLE:" + escape(card.title));
  add(card.website, "URL:" + escape(card.website));
  add(card.address, "ADR;TYPE=WORK:;;" + escape(card.address) + ";;;;");
  add(card.notes, "NOTE:" + escape(card.notes));
  lines.push("END:VCARD");
  return lines.join("\r\n") + "\r\n";
}

function sendFile(method) {
  const card = contact();
  AmazingNative[method]((card.name || "contact") + ".vcf", "text/vcard", vcard(card), requestId());
}

window.onNativeResult = (result) => {
  if (!result.ok) return status(result.message);
  if (result.type === "ocr") fill(result.text);
  status({ ocr: "Card read. Check the fields.", contact: "Opened in Contacts.", export: "Saved.", share: "Shared." }[result.type] || "Done.");
};

$("take").addEventListener("change", readPhoto);
$("choose").addEventListener("change", readPhoto);
$("save").addEventListener("click", () => AmazingNative.saveContact(JSON.stringify(contact()), requestId()));
$("export").addEventListener("click", () => sendFile("exportFile"));
$("share").addEventListener("click", () => sendFile("shareFile"));
$("open").addEventListener("click", () => {
  const website = $("website").value.trim();
  if (website) AmazingNative.openLink(/^[a-z][a-z0-9+.-]*:/i.test(website) ? website : "https://" + website);
});
